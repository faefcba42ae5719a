/*
 * Process-wide singleton, created eagerly in a static block, that holds the last non-null
 * MediaInfo handed to setDevice.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import app.core.MediaInfo;

class DeviceHolder
{
    public static DeviceHolder getInstance()
    {
        return instance;
    }

    public MediaInfo getDevice()
    {
        return device;
    }

    public void setDevice(final MediaInfo device)
    {
        // A null argument is ignored, so once a device is set it can be replaced but never
        // cleared.
        if(device==null)
            return;
        this.device = device;
    }

    private MediaInfo device = null;

    private DeviceHolder(){}

    private static final DeviceHolder instance;

    static
    {
        instance = new DeviceHolder();
    }
}
