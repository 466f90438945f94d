package Common;

/**
 * A block received from a transfer source; the listeners that get it read nothing of it.
 */
public final class Block {
}
