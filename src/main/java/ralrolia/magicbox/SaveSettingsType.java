/*
 * Settings groups that SaveSettings can flag for saving, including an all value.
 */
package ralrolia.magicbox;

public enum SaveSettingsType {
    crossSettings,
    layout,
    dosboxConfig,
    loopers,
    mapper,
    all
}
