/*
 * Stand-in for Estimote's com.estimote.mustard.rx_goodness.rx_requirements_wizard.Requirement (not served
 * by any registry here): the requirements for beacon scanning that RequirementsWizard finds missing.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard;

public enum Requirement {
    BLUETOOTH_NOT_SUPPORTED,
    BLUETOOTH_DISABLED,
    LOCATION_PERMISSION_DENIED,
    LOCATION_DISABLED
}
