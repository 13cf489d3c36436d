package config;

/** The engine's settings object (GameEngine.getSettings()); SettingsHolder keeps the one instance. */
public class Settings {
}
