package camera;

/**
 * The camera's shooting mode, as its SHOOTING_MODE value names it.
 */
public enum ShootingMode
{
    IMAGE,
    VIDEO;

    /**
     * A constant's name, in any case; null or unknown text gives null.
     */
    public static ShootingMode fromString(String value)
    {
        if (value != null)
        {
            for (ShootingMode mode : values())
            {
                if (mode.name().equalsIgnoreCase(value.trim()))
                {
                    return mode;
                }
            }
        }
        return null;
    }
}
