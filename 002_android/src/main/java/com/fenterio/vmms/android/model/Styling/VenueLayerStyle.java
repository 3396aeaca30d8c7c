/*
 * Collects optional style settings for one venue layer and turns them into a JSONObject with
 * dashed key names. Most settings are boxed types, where null means unset. The has...Style checks
 * test those nulls and empty strings to decide which groups of keys toJSONObject writes, and
 * addValueIfNotEmpty then drops any value that is still null. Each static factory builds a style
 * with one group set, and the setters fill in the rest.
 */
package com.fenterio.vmms.android.model.Styling;

import com.fenterio.vmms.android.internal.util.ColorUtil;
import com.fenterio.vmms.util.logging.BaseLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Style values for a single venue layer, serializable to JSON.
 */
public class VenueLayerStyle
{
    //<editor-fold defaultstate="expanded" desc="Member Variables">

    private String layerId;
    private String fillPattern;
    private String textValue;
    private String iconName;
    /**
     * Boxed numbers and colors stay null until set, which lets the has...Style checks tell an
     * unset property from a real zero.
     */
    private Float fontSize;
    private Float maxTextWidth;
    /**
     * hidden is a primitive, so it always has a value and is always written to JSON.
     */
    private boolean hidden = false;
    private Integer fillColor;
    private Integer lineColor;
    private String fontName;
    private Integer fontColor;
    private Integer fontStrokeColor;
    private Float fontStrokeWidth;

    // 'float' properties
    private Float outlineMinWidth;
    private Float outlineMaxWidth;
    private Float outlineMinZoom;
    private Float outlineMaxZoom;

    // 'color' properties
    private Integer outlineColor;

    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Constructors">

    public VenueLayerStyle(String id){
        this.layerId = id;
    }

    public VenueLayerStyle(){
        // Every factory below uses this constructor, so the id stays an empty string until
        // setLayerId is called.
        this("");
    }

    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Static Types">

    public static VenueLayerStyle createWithFillColorValue(Integer color){
        // Only fillColor is set. If color is null, hasFillStyle is false and toJSONObject writes
        // just layer-id and hidden.
        VenueLayerStyle retVal = new VenueLayerStyle();
        retVal.fillColor = color;
        return retVal;
    }

    public static VenueLayerStyle createWithLineColorValue(Integer color){
        VenueLayerStyle retVal = new VenueLayerStyle();
        retVal.lineColor = color;
        return retVal;
    }

    /**
     * A null or empty name leaves hasIconStyle false, so no icon-name key is written.
     */
    public static VenueLayerStyle createWithIconNameValue(String iconName){
        VenueLayerStyle retVal = new VenueLayerStyle();
        retVal.iconName = iconName;
        return retVal;
    }

    public static VenueLayerStyle createWithTextPropertiesValue(
            String text,
            Float fontSize,
            Integer fontColor,
            Integer fontStrokeColor,
            Float maxWidth){

        VenueLayerStyle retVal = new VenueLayerStyle();
        retVal.textValue = text;
        retVal.fontSize = fontSize;
        retVal.maxTextWidth = maxWidth;

        // setup default properties
        retVal.fontName = VMVenueStyleConstants.kDefaultStyleFontName;
        retVal.fontColor = fontColor;
        retVal.fontStrokeColor = fontStrokeColor;
        retVal.fontStrokeWidth = VMVenueStyleConstants.kDefaultStyleFontStrokeWidth;

        return retVal;
    }

    /**
     * createWithHiddenValue(true) yields JSON with only layer-id and hidden set to "true", and
     * getVisibility returns "none".
     */
    public static VenueLayerStyle createWithHiddenValue(boolean hidden){
        VenueLayerStyle retVal = new VenueLayerStyle();
        retVal.hidden = hidden;
        return retVal;
    }

    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Accessors">

    public String getVisibility(){
        return this.hidden ? "none" : "visible";
    }

    public Boolean hasFillStyle(){
        // A pattern counts only when non-empty, which matches getFillPattern returning null for an
        // empty pattern.
        return (this.fillColor != null) || (this.fillPattern != null && !this.fillPattern.isEmpty()) ;
    }

    /** if any of the properties are set, then the style has text values */
    public Boolean hasTextStyle(){
        // Any single set property is enough. For example, if only fontColor is set, this is true
        // and toJSONObject enters the whole text block, where the other null values are skipped.
        // The outline fields are not checked.
        return (
                (this.fontSize != null)
             || (this.maxTextWidth != null)
             || (this.fontStrokeWidth != null)
             || (this.fontColor != null)
             || (this.fontStrokeColor != null)
             || (this.fontName != null && !this.fontName.isEmpty())
             || (this.textValue != null && !this.textValue.isEmpty())
        );
    }

    public boolean hasLineStyle(){
        return this.lineColor != null;
    }

    public boolean hasIconStyle(){
        return this.iconName != null && !this.iconName.isEmpty();
    }

    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Public Methods">

    public JSONObject toJSONObject(){
        JSONObject retVal = new JSONObject();

        try {

            retVal.put("layer-id", this.layerId);
            // layer-id and hidden are written unconditionally, and hidden goes in as the string
            // "true" or "false", not as a JSON boolean.
            retVal.put("hidden", Boolean.toString(this.hidden));


            if (this.hasLineStyle()) {
                addValueIfNotEmpty("line-color", ColorUtil.hexValue(this.lineColor), retVal);
            }

            if (this.hasTextStyle()) {
                addValueIfNotEmpty("text-value", this.textValue, retVal);
                addValueIfNotEmpty("font-name", this.fontName, retVal);
                // Inside this block each color may still be null, because one other text property
                // is enough to enter it. Whether the key appears then depends on what
                // ColorUtil.hexValue returns for null.
                addValueIfNotEmpty("font-color", ColorUtil.hexValue(this.fontColor), retVal);
                addValueIfNotEmpty("font-stroke-color", ColorUtil.hexValue(this.fontStrokeColor), retVal);
                // fontSize is written as its string form, e.g. 16.0f becomes "16.0", while
                // font-stroke-width and max-text-width are put as Float objects.
                addValueIfNotEmpty("font-size", this.fontSize != null ? this.fontSize.toString() : null, retVal);
                addValueIfNotEmpty("font-stroke-width", this.fontStrokeWidth, retVal);
                addValueIfNotEmpty("max-text-width", this.maxTextWidth, retVal);
            }

            if (this.hasIconStyle()){
                addValueIfNotEmpty("icon-name", this.iconName, retVal);
            }

            if (this.hasFillStyle()){
                addValueIfNotEmpty("fill-color", ColorUtil.hexValue(this.fillColor), retVal);
                // addValueIfNotEmpty skips only null, so a style that has a fillColor and an empty
                // fillPattern still gets an empty fill-pattern string.
                addValueIfNotEmpty("fill-pattern", this.fillPattern, retVal);
                addValueIfNotEmpty("outline-color", ColorUtil.hexValue(this.outlineColor), retVal);
            }
        }catch (JSONException jsonExe){
            // The JSONException is logged, not rethrown. The object is still returned, holding
            // whatever keys were put before the failure.
            BaseLogger.logError("Error creating json object for VenueLayerStyle with id: '" + this.layerId + "', error: '" + jsonExe.getMessage() + "'");
        }

        return retVal;
    }
    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Nonpublic Methods">

    private void addValueIfNotEmpty(String key, Object value, JSONObject object) throws JSONException{
        // Skips only null. An empty string or a zero value is still put under the key.
        if (value != null){
            object.put(key, value);
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Property Get/Set">

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public String getFillPattern() {

        // An empty pattern is returned as null, so callers see a single unset value.
        if (this.fillPattern == null || this.fillPattern.isEmpty()){
            return null;
        }

        return fillPattern;
    }

    public void setFillPattern(String fillPattern) {
        this.fillPattern = fillPattern;
    }

    //<editor-fold defaultstate="expanded" desc="text style">

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public Float getFontSize() {
        return fontSize;
    }

    public Float getFontStrokeWidth() {
        return fontStrokeWidth;
    }

    public Float getMaxTextWidth() {
        return maxTextWidth;
    }

    public void setMaxTextWidth(Float maxTextWidth) {
        this.maxTextWidth = maxTextWidth;
    }

    //</editor-fold>

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Float getOutlineMinWidth() {
        return outlineMinWidth;
    }

    public void setOutlineMinWidth(Float outlineMinWidth) {
        this.outlineMinWidth = outlineMinWidth;
    }

    public void setFillColor(Integer color){
        this.fillColor = color;
    }

    public Integer getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(Integer outlineColor) {
        this.outlineColor = outlineColor;
    }


    public Float getOutlineMinZoom() {
        return outlineMinZoom;
    }

    public void setOutlineMinZoom(Float outlineMinZoom) {
        this.outlineMinZoom = outlineMinZoom;
    }

    public Float getOutlineMaxZoom() {
        return outlineMaxZoom;
    }

    public void setOutlineMaxZoom(Float outlineMaxZoom) {
        this.outlineMaxZoom = outlineMaxZoom;
    }

    public Float getOutlineMaxWidth() {
        return outlineMaxWidth;
    }

    public void setOutlineMaxWidth(Float outlineMaxWidth) {
        this.outlineMaxWidth = outlineMaxWidth;
    }



    public void setLineColor(Integer color){
        this.lineColor = color;
    }

    public void setFontSize(Float size){
        this.fontSize = size;
    }

    public void setFontColor(Integer color){
        this.fontColor = color;
    }

    public void setFontStrokeColor(Integer color){
        this.fontStrokeColor = color;
    }

    public void setFontStrokeWidth(Float width){
        this.fontStrokeWidth = width;
    }

    public Integer getFillColor() {
        return this.fillColor;
    }

    public Integer getLineColor() {
        return this.lineColor;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public Integer getFontColor() {
        return fontColor;
    }

    public Integer getFontStrokeColor() {
        return fontStrokeColor;
    }

    //</editor-fold>
}
