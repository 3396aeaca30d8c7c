/*
 * The web renderer's page: draws the venue that WebMapInterface sends (buildings, floors and units
 * on a canvas, annotations and wayfinding pins as elements above it) and reports taps and camera
 * moves back through the `App` interface. Positions use a flat lat/lng projection around the
 * camera centre, with the zoom scaled as web map tiles are (256 px for 360 degrees at zoom 0).
 */
var DEFAULT_FILLS = { walkway: '#ffffff', elevator: '#dcf4dd', stairwell: '#dcf4dd' };
var UNIT_LAYERS = { restroom: 'restrooms', elevator: 'elevators', stairwell: 'stairwells', walkway: 'walkways',
    room: 'rooms', fixture: 'fixtures', other: 'other_rooms' };

var canvas = document.getElementById('canvas');
var overlay = document.getElementById('overlay');
var state = {
    vmd: null, style: null, config: {}, shown: [], selected: null, alpha: 1,
    unitStyles: {}, buildingStyles: {}, images: {}, markers: {}, pins: [], route: [],
    cam: { lat: 0, lng: 0, zoom: 18, bearing: 0, pitch: 0 }
};

function color(c) {
    if (c && c.length === 9) {
        var n = function (i) { return parseInt(c.substr(i, 2), 16); };
        return 'rgba(' + n(3) + ',' + n(5) + ',' + n(7) + ',' + (n(1) / 255) + ')';
    }
    return c;
}

function scale() {
    var k = 256 * Math.pow(2, state.cam.zoom) / 360;
    return { x: k, y: k / Math.cos(state.cam.lat * Math.PI / 180), r: -state.cam.bearing * Math.PI / 180 };
}

function project(ll) {
    var s = scale(), dx = (ll.lng - state.cam.lng) * s.x, dy = (state.cam.lat - ll.lat) * s.y;
    return { x: canvas.clientWidth / 2 + dx * Math.cos(s.r) - dy * Math.sin(s.r),
        y: canvas.clientHeight / 2 + dx * Math.sin(s.r) + dy * Math.cos(s.r) };
}

function unproject(x, y) {
    var s = scale(), px = x - canvas.clientWidth / 2, py = y - canvas.clientHeight / 2;
    var dx = px * Math.cos(s.r) + py * Math.sin(s.r), dy = -px * Math.sin(s.r) + py * Math.cos(s.r);
    return { lat: state.cam.lat - dy / s.y, lng: state.cam.lng + dx / s.x };
}

function inside(ll, rings) {
    return (rings || []).some(function (ring) {
        var odd = false;
        for (var i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            var a = ring[i], b = ring[j];
            if ((a.lng > ll.lng) !== (b.lng > ll.lng) &&
                ll.lat < (b.lat - a.lat) * (ll.lng - a.lng) / (b.lng - a.lng) + a.lat) {
                odd = !odd;
            }
        }
        return odd;
    });
}

function buildings(outdoor) {
    return ((state.vmd && state.vmd[outdoor ? 'outdoorBuildings' : 'buildings']) || []);
}

/* The shown floors, indoor ones first, each with `outdoor` set. */
function shownFloors() {
    var list = [];
    [false, true].forEach(function (outdoor) {
        buildings(outdoor).forEach(function (b) {
            (b.floors || []).forEach(function (f) {
                if (state.shown.indexOf(f.id) >= 0) {
                    f.outdoor = outdoor;
                    list.push(f);
                }
            });
        });
    });
    return list;
}

/* The venue style's layer whose id, with its [BUILDING] and [FLOOR] tokens filled in, is `id`. */
function venueLayer(id, buildingId, floorId) {
    var layers = (state.style && state.style.styles) || [];
    for (var i = 0; i < layers.length; i++) {
        var layerId = (layers[i]['layer-id'] || '').split('[BUILDING]').join(buildingId || '').split('[FLOOR]').join(floorId || '');
        if (layerId === id) {
            return layers[i];
        }
    }
    return null;
}

function unitStyle(u, f) {
    return state.unitStyles[u.id] || venueLayer('floor_' + (UNIT_LAYERS[u.className] || 'rooms') + '_' + f.id, f.buildingId, f.id) || {};
}

function path(ctx, rings) {
    ctx.beginPath();
    (rings || []).forEach(function (ring) {
        ring.forEach(function (ll, i) {
            var p = project(ll);
            if (i === 0) { ctx.moveTo(p.x, p.y); } else { ctx.lineTo(p.x, p.y); }
        });
        ctx.closePath();
    });
}

function fillShape(ctx, rings, style, fallback) {
    if (style.hidden === 'true') {
        return;
    }
    var img = style['fill-pattern'] && state.images[style['fill-pattern']];
    ctx.fillStyle = img && img.complete ? ctx.createPattern(img, 'repeat') : color(style['fill-color']) || fallback;
    path(ctx, rings);
    ctx.fill();
    if (style['outline-color'] || style['line-color']) {
        ctx.strokeStyle = color(style['outline-color'] || style['line-color']);
        ctx.lineWidth = 1;
        ctx.stroke();
    }
}

function centre(u) {
    var ring = (u.coordinates && u.coordinates[0]) || [];
    if (u.labelLocation || u.centerLocation || !ring.length) {
        return u.labelLocation || u.centerLocation;
    }
    var lat = 0, lng = 0;
    ring.forEach(function (ll) { lat += ll.lat; lng += ll.lng; });
    return { lat: lat / ring.length, lng: lng / ring.length };
}

function drawUnits(ctx, f) {
    var units = (f.units || []).slice().sort(function (a, b) {
        return (b.className === 'walkway') - (a.className === 'walkway');
    });
    units.forEach(function (u) {
        var s = unitStyle(u, f);
        var selected = u.id === state.selected ? venueLayer('floor_selected_unit_' + f.id, f.buildingId, f.id) || { 'fill-color': '#b0ccf8' } : null;
        fillShape(ctx, u.coordinates, selected || s, DEFAULT_FILLS[u.className] || '#efefef');
        var at = s.hidden !== 'true' && centre(u);
        var text = s['text-value'] || u.name;
        if (at && text) {
            var p = project(at);
            ctx.font = (s['font-size'] || 12) + 'px sans-serif';
            ctx.textAlign = 'center';
            ctx.fillStyle = color(s['font-color']) || '#333333';
            ctx.fillText(text, p.x, p.y);
        }
        var icon = s['icon-name'] && state.images[s['icon-name']];
        if (at && icon && icon.complete) {
            var q = project(at);
            ctx.drawImage(icon, q.x - 10, q.y - 24, 20, 20);
        }
    });
}

function draw() {
    var ratio = window.devicePixelRatio || 1;
    canvas.width = canvas.clientWidth * ratio;
    canvas.height = canvas.clientHeight * ratio;
    var ctx = canvas.getContext('2d');
    ctx.setTransform(ratio, 0, 0, ratio, 0, 0);
    ctx.globalAlpha = state.alpha;
    ctx.fillStyle = color((venueLayer('background') || {})['fill-color']) || '#c9c9c9';
    ctx.fillRect(0, 0, canvas.clientWidth, canvas.clientHeight);
    ctx.globalAlpha = 1;
    var floors = shownFloors();
    floors.filter(function (f) { return f.outdoor; }).forEach(function (f) { drawUnits(ctx, f); });
    buildings(false).forEach(function (b) {
        fillShape(ctx, b.coordinates, state.buildingStyles[b.id] || venueLayer('building_outlines_' + b.id, b.id) || {}, '#424e4f');
    });
    floors.filter(function (f) { return !f.outdoor; }).forEach(function (f) {
        fillShape(ctx, f.coordinates, venueLayer('floor_outlines_' + f.id, f.buildingId, f.id) || {}, '#424e4f');
        drawUnits(ctx, f);
    });
    var wf = (state.style && state.style.wayfinding) || {};
    ctx.strokeStyle = color(wf['highlighted-path-stroke-color'] || wf['path-stroke-color']) || '#4688f1';
    ctx.lineWidth = 4;
    state.route.forEach(function (line) {
        if (state.shown.indexOf(line.floorId) >= 0) {
            ctx.beginPath();
            line.points.forEach(function (ll, i) {
                var p = project(ll);
                if (i === 0) { ctx.moveTo(p.x, p.y); } else { ctx.lineTo(p.x, p.y); }
            });
            ctx.stroke();
        }
    });
    var placed = Object.keys(state.markers).map(function (id) { return state.markers[id]; }).concat(state.pins);
    placed.forEach(function (m) {
        var p = project(m.location);
        m.el.style.left = p.x + 'px';
        m.el.style.top = p.y + 'px';
        m.el.style.display = !m.floorId || state.shown.indexOf(m.floorId) >= 0 ? '' : 'none';
    });
}

function moved() {
    var c = state.cam;
    App.OnMapMoved(c.lat, c.lng, c.zoom, c.bearing, c.pitch);
}

function setZoom(zoom) {
    var min = state.config.minZoom || 0, max = state.config.maxZoom || 24;
    state.cam.zoom = Math.min(Math.max(zoom, min), max);
}

/* Fits the camera to the venue bounds, or to everything drawn when the venue has none. */
function fit(vmd) {
    var b = vmd.bounds;
    if (!b) {
        var all = [];
        buildings(false).concat(buildings(true)).forEach(function (bd) {
            all = all.concat.apply(all, bd.coordinates || []);
            (bd.floors || []).forEach(function (f) {
                (f.units || []).forEach(function (u) { all = all.concat.apply(all, u.coordinates || []); });
            });
        });
        if (!all.length) {
            return;
        }
        var lats = all.map(function (ll) { return ll.lat; }), lngs = all.map(function (ll) { return ll.lng; });
        b = { sw: { lat: Math.min.apply(null, lats), lng: Math.min.apply(null, lngs) },
            ne: { lat: Math.max.apply(null, lats), lng: Math.max.apply(null, lngs) } };
    }
    state.cam.lat = (b.sw.lat + b.ne.lat) / 2;
    state.cam.lng = (b.sw.lng + b.ne.lng) / 2;
    state.cam.zoom = 0;
    var s = scale();
    var zx = canvas.clientWidth / Math.max((b.ne.lng - b.sw.lng) * s.x, 1e-9);
    var zy = canvas.clientHeight / Math.max((b.ne.lat - b.sw.lat) * s.y, 1e-9);
    setZoom(Math.log(0.9 * Math.min(zx, zy)) / Math.LN2);
}

function load(vmd, style, shown, config) {
    try {
        state.vmd = vmd;
        state.style = style;
        state.config = config || {};
        state.shown = shown;
        if (vmd.initialZoom > 0 && vmd.initialTarget) {
            state.cam.lat = vmd.initialTarget.lat;
            state.cam.lng = vmd.initialTarget.lng;
            state.cam.bearing = vmd.initialBearing || 0;
            setZoom(vmd.initialZoom);
        } else {
            fit(vmd);
        }
        draw();
    } catch (e) {
        App.OnMapFailedToLoad(String(e));
        return;
    }
    App.OnMapViewLoaded();
}

function trySelectUnit(id) {
    try {
        if (!App.canSelectMapUnit(id)) {
            return;
        }
    } catch (e) {
        console.warn('Unit ' + id + ' cannot be selected: ' + e);
        return;
    }
    state.selected = id;
    draw();
    App.didSelectMapUnit(id);
}

/* A tap as the native renderer takes it: an active indoor floor first, then a building the host
   may select, then the units of every shown floor. */
function tapAt(ll) {
    App.DidTapAtCoordinate(ll.lat, ll.lng);
    state.selected = null;
    var floors = shownFloors();
    var onIndoorFloor = floors.some(function (f) { return !f.outdoor && inside(ll, f.coordinates); });
    if (!onIndoorFloor) {
        var building = buildings(false).filter(function (b) { return inside(ll, b.coordinates); })[0];
        if (building && App.canSelectBuilding(building.id)) {
            App.didSelectBuilding(building.id);
            draw();
            return;
        }
    }
    var hit = null;
    floors.forEach(function (f) {
        (f.units || []).forEach(function (u) {
            if (inside(ll, u.coordinates) && (!hit || hit.className === 'walkway')) {
                hit = u;
            }
        });
    });
    draw();
    if (hit) {
        trySelectUnit(hit.id);
    }
}

function addElement(m, el) {
    el.style.position = 'absolute';
    overlay.appendChild(el);
    m.el = el;
    return m;
}

var bridge = {
    setupMap: function (vmd, style, venueId, indoorIds, outdoorIds, config) {
        load(vmd, style, (indoorIds || []).concat(outdoorIds || []), config);
    },
    setupLegacyMap: function (vmd, venueId, config) {
        load(vmd, null, [], config);
    },
    initWayfinding: function (config) {
        state.pinImages = config;
    },
    fixCameraToLocation: function (center, zoom, bearing, animated) {
        state.cam.lat = center.lat;
        state.cam.lng = center.lng;
        state.cam.bearing = bearing;
        setZoom(zoom);
        draw();
        moved();
    },
    showFloors: function (ids) {
        state.shown = ids;
        draw();
    },
    addAnnotation: function (a) {
        bridge.removeAnnotation(a);
        var el = document.createElement('div');
        el.className = 'marker';
        el.innerHTML = a.htmlElement;
        el.addEventListener('click', function (ev) {
            ev.stopPropagation();
            App.didSelectAnnotation(a.id, a.floorId);
            if (a.popupHtml) {
                var popup = document.createElement('div');
                popup.className = 'popup';
                popup.innerHTML = a.popupHtml;
                el.appendChild(popup);
                App.didOpenAnnotationPopup(a.id, a.floorId);
            }
        });
        state.markers[a.id] = addElement({ location: a.location, floorId: a.floorId }, el);
        draw();
    },
    removeAnnotation: function (a) {
        var m = state.markers[a.id];
        if (m) {
            overlay.removeChild(m.el);
            delete state.markers[a.id];
        }
    },
    addAnnotationForWaypoint: function (location, waypoint, isStart, isEnd) {
        var el = document.createElement('img');
        el.className = 'pin';
        el.src = (state.pinImages || {})[isStart ? 'startPin' : 'endPin'] || '';
        state.pins.push(addElement({ location: location, floorId: waypoint.mapFloor && waypoint.mapFloor.id }, el));
        draw();
    },
    setStyleForUnit: function (layer, unit) {
        state.unitStyles[unit.id] = layer;
        draw();
    },
    removeStyleForUnit: function (unit) {
        delete state.unitStyles[unit.id];
        draw();
    },
    setStyleForBuilding: function (layer, building) {
        if (layer) {
            state.buildingStyles[building.id] = layer;
        } else {
            delete state.buildingStyles[building.id];
        }
        draw();
    },
    removeStyleForBuilding: function (building) {
        bridge.setStyleForBuilding(null, building);
    },
    setImageForKey: function (url, key) {
        var img = new Image();
        img.onload = draw;
        img.src = url;
        state.images[key] = img;
    },
    setBackgroundAlpha: function (alpha) {
        state.alpha = alpha;
        draw();
    },
    setWayfindingDirections: function (steps) {
        state.route = [];
        var line = null;
        steps.forEach(function (step) {
            ((step.segment && step.segment.waypoints) || []).forEach(function (w) {
                var floorId = w.mapFloor && w.mapFloor.id;
                if (!line || line.floorId !== floorId) {
                    line = { floorId: floorId, points: [] };
                    state.route.push(line);
                }
                line.points.push({ lat: w.location.latitude, lng: w.location.longitude });
            });
        });
        draw();
    },
    removeWayfindingMarkersAndPaths: function () {
        state.pins.forEach(function (m) { overlay.removeChild(m.el); });
        state.pins = [];
        state.route = [];
        draw();
    },
    selectUnit: function (id) {
        var onShownFloor = shownFloors().some(function (f) {
            return (f.units || []).some(function (u) { return u.id === id; });
        });
        if (onShownFloor) {
            trySelectUnit(id);
        } else {
            console.warn('Cannot select unit ' + id + ': it is not on a shown floor');
        }
    },
    selectBuilding: function (id) {
        if (App.canSelectBuilding(id)) {
            App.didSelectBuilding(id);
        } else {
            console.warn('Cannot select building ' + id);
        }
    },
    handleSingleTapAt: function (location) {
        tapAt(location);
    },
    changeFloor: function (buildingId, floorId) {
        bridge.showFloors([floorId]);
    },
    populateWaypoints: function () {
        bridge.setWayfindingDirections(directions);
    },
    removePins: function () {
        bridge.removeWayfindingMarkersAndPaths();
    }
};

var fenterio = { wf: { didTapUnitAtLocation: function (unit, location) { bridge.selectUnit(unit.id); } } };

(function () {
    var down = null;
    canvas.addEventListener('pointerdown', function (ev) {
        down = { x: ev.clientX, y: ev.clientY, dragged: false };
        canvas.setPointerCapture(ev.pointerId);
    });
    canvas.addEventListener('pointermove', function (ev) {
        if (!down || (!down.dragged && Math.abs(ev.clientX - down.x) + Math.abs(ev.clientY - down.y) < 6)) {
            return;
        }
        var to = unproject(canvas.clientWidth / 2 - (ev.clientX - down.x), canvas.clientHeight / 2 - (ev.clientY - down.y));
        state.cam.lat = to.lat;
        state.cam.lng = to.lng;
        down = { x: ev.clientX, y: ev.clientY, dragged: true };
        draw();
    });
    canvas.addEventListener('pointerup', function (ev) {
        var wasDragged = down && down.dragged;
        down = null;
        if (wasDragged) {
            moved();
        } else if (state.vmd) {
            var r = canvas.getBoundingClientRect();
            tapAt(unproject(ev.clientX - r.left, ev.clientY - r.top));
        }
    });
    var wheelTimer = null;
    canvas.addEventListener('wheel', function (ev) {
        ev.preventDefault();
        var r = canvas.getBoundingClientRect(), x = ev.clientX - r.left, y = ev.clientY - r.top;
        var at = unproject(x, y);
        setZoom(state.cam.zoom - ev.deltaY / 500);
        var p = project(at);
        var c = unproject(canvas.clientWidth / 2 + p.x - x, canvas.clientHeight / 2 + p.y - y);
        state.cam.lat = c.lat;
        state.cam.lng = c.lng;
        draw();
        clearTimeout(wheelTimer);
        wheelTimer = setTimeout(moved, 200);
    }, { passive: false });
    window.addEventListener('resize', draw);
})();

App.onPageInitialized();
