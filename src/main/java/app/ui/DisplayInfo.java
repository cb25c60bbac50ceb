/*
 * Holds a reference resolution and the actual display resolution and derives a scale factor for
 * each axis from them. The public fields are set by callers.
 */
package app.ui;

public final class DisplayInfo
{
	public static DisplayInfo instance;

    /**
     * 標準解像度サイズ
     */
	public int originalWidth;
    
    /**
     * 標準解像度サイズ。
     */
    public int originalHeight;
    
    /**
     * 実解像度サイズ。
     */
    public int displayWidth;
    
    /**
     * 実解像度サイズ。
     */
    public int displayHeight;
    
    /**
     * 各解像度から、X倍率取得。
     */
    public final double getScaleX()
    {
    	// Multiplying by 1.0 forces floating-point division: 1080 wide over a 480 reference gives
    	// 2.25. A zero reference gives Infinity or NaN rather than an exception.
    	return displayWidth * 1.0 / originalWidth;
    }

    /**
     * 各解像度から、Y倍率取得。
     */
    public final double getScaleY()
    {
    	return displayHeight * 1.0 / originalHeight;
    }

    @Override
	public final String toString()
    {
		StringBuilder sb = new StringBuilder();
		sb.append("RefillsDisplayInfo [");
		sb.append("mDisplayHeight=");
		sb.append(displayHeight);
		sb.append(", mDisplayWidth=");
		sb.append(displayWidth);
		sb.append(", mOriginalDisplayHeight=");
		sb.append(originalHeight);
		sb.append(", mOriginalDisplayWidth=");
		sb.append(originalWidth);
		sb.append(", getDisplayHeight()=");
		sb.append(displayHeight);
		sb.append(", getDisplayWidth()=");
		sb.append(displayWidth);
		sb.append(", getMaxScale()=");
		// The larger and smaller of the two scales are computed here only for this text.
		sb.append(Math.max(getScaleX(), getScaleY()));
		sb.append(", getMinScale()=");
		sb.append(Math.min(getScaleX(), getScaleY()));
		sb.append(", getOriginalDisplayHeight()=");
		sb.append(originalHeight);
		sb.append(", getOriginalDisplayWidth()=");
		sb.append(originalWidth);
		sb.append(", getScaleX()=");
		sb.append(getScaleX());
		sb.append(", getScaleY()=");
		sb.append(getScaleY());
		sb.append("]");
	    
		return sb.toString();
	}
}
