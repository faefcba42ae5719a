package camera;

/**
 * State of the camera's focus point, as its FOCUS_POINT_STATE value names it. NONE means no
 * focus point is shown.
 */
public enum FocusState
{
    NONE,
    IDLE,
    OK,
    FAIL;

    /**
     * A constant's name, in any case; null or unknown text gives NONE.
     */
    public static FocusState fromString(String value)
    {
        if (value != null)
        {
            for (FocusState state : values())
            {
                if (state.name().equalsIgnoreCase(value.trim()))
                {
                    return state;
                }
            }
        }
        return NONE;
    }
}
