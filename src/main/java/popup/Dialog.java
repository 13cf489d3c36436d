package popup;

/**
 * A dialog a screen may keep open over itself.
 */
public interface Dialog {
}
