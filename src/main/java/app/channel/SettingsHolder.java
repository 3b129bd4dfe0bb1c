/*
 * Pairs the shared SettingsRegistry instance with a messenger taken from the plugin binding. The
 * binding itself is stored as the messenger.
 */
package app.channel;

import embedding.PluginBinding;
import messaging.SettingsMessenger;
import messaging.SettingsRegistry;

/**
 * SettingsRegistry 인스턴스와 메신저를 함께 묶어 둔다.
 */
public final class SettingsHolder {
    public final SettingsRegistry settings;
    public final SettingsMessenger settingsSource;

    public SettingsHolder(PluginBinding binding) {
        this.settings = SettingsRegistry.instance;
        this.settingsSource = binding;
    }
}
