package cl.ino.mobile.adapter;

/**
 * FragmentVisualizarMisDientes declares a field of this type but never builds one: it switches
 * its photos itself, so this class has no members.
 */
public class ImageSwitcherAdapter {
}
