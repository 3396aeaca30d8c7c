/*
 * Gives each labeling strategy a shared TurnByTurnDirectionOptions that can be replaced. The
 * strategies read their prefixes, thresholds and debug flag from it.
 */
package com.fenterio.vmms.wayfinding.labeling;

import com.fenterio.vmms.wayfinding.model.TurnByTurnDirectionOptions;

/**
 * Abstract class for all labeling schemes to extend
 */
public abstract class AbstractLabelStrategy implements LabelStrategy
{
    private TurnByTurnDirectionOptions options;
    
    public AbstractLabelStrategy(TurnByTurnDirectionOptions options)
    {
        this.options = options;
    }

    public final TurnByTurnDirectionOptions getOptions() {
        return options;
    }

    /**
     * Later label calls use the new options.
     */
    public final void setOptions(TurnByTurnDirectionOptions options) {
        this.options = options;
    }
}
