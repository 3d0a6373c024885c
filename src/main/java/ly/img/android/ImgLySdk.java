package ly.img.android;

/**
 * Deprecated alias of {@link PESDK}.
 */
@Deprecated
public class ImgLySdk extends PESDK {}
