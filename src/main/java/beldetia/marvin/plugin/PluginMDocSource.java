package beldetia.marvin.plugin;

/**
 * The documents a calculator plugin gives as its result. No plugin of this build returns one.
 */
public interface PluginMDocSource {
}
