/*
 * Stand-in for Estimote's com.estimote.mustard.rx_goodness.rx_requirements_wizard.RequirementsWizardFactory
 * (not served by any registry here): hands out the wizard that checks the beacon scanning requirements.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard;

public class RequirementsWizardFactory {

    public static RequirementsWizard createEstimoteRequirementsWizard() {
        return new RequirementsWizard();
    }
}
