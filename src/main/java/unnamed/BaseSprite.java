package unnamed;

/**
 * Base type of the drawable frames (SpriteFrame and its MirroredFrame).
 */
public abstract class BaseSprite {
}
