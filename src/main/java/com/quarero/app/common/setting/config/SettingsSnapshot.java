/*
 * Adds nothing to SettingsConfig; it is the type that SettingsLoader.merge accepts.
 */
package com.quarero.app.common.setting.config;

public class SettingsSnapshot extends SettingsConfig {

}
