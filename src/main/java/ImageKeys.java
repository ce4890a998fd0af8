// Keys of the images that the game builds at run time; they share getImage with resource indices 0..280
public interface ImageKeys {

	public static final int ARROW_RIGHT = 281;
	public static final int ITEM_BACK = 282;
	public static final int PLAIN_ITEM_BACK = 283;
	public static final int SELECTED_ITEM_BACK = 284;
	public static final int FRAME_TOP = 285;
	public static final int FRAME_BOTTOM = 286;
	public static final int FRAME_LINE = 287;
	public static final int SLIDE_SHADOW = 288;
}
