/*
 * Starts the app as a Capacitor bridge activity with no extra behavior.
 */
package de.solrerel.app.ndrmv;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
