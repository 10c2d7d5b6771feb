package com.evrinex.bluebox;

import com.evrinex.bluebox.workflows.Workflows;

/**
 * This class performs final setup for the BlueBox
 * <p>
 * currently workflows are the only thing setup for execution.
 * 
 */
public class BlueBox {
    /**
     * initialize the bluebox starting workflows.
     */
    public static void initialize() {
        // Calling this again restarts every workflow from the saved state.
        Workflows.initialize();
    }

    /**
     * Don't instantiate BlueBox.
     */
    private BlueBox() {}
}
