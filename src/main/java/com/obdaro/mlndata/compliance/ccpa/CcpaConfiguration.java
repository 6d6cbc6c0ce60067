package com.obdaro.mlndata.compliance.ccpa;

/** The CCPA_CONFIG setting: whether the privacy controls apply and the settings row's texts. */
public class CcpaConfiguration {

    /**
     * False when the setting omits it, so the controls are off by default.
     */
    private boolean live;
    /**
     * Initialized so getSettingsText() is non-null when the setting omits it; its texts may still
     * be null.
     */
    private SettingsText settingsText = new SettingsText();

    public boolean isLive() {
        return live;
    }

    public SettingsText getSettingsText() {
        return settingsText;
    }

    public static class SettingsText {

        private String controlSettingText;
        private String controlSummary;

        public String getControlSettingText() {
            return controlSettingText;
        }

        public String getControlSummary() {
            return controlSummary;
        }
    }
}
