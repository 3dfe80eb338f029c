// Stand-in for the vendor's device driver (front LCD panel, HDMI-CEC, HDMI output): a box with no panel.
package device;

import android.content.Context;

public class DeviceController {
    public DeviceController(Context context, String vendor) {
    }

    public boolean hasFrontLcdPanel() {
        return false;
    }

    public void setText(String text) {
    }

    public void setClockEnabled(boolean enabled) {
    }

    public void cecActive() {
    }

    public void cecStandby() {
    }

    public void openHdmiOutput() {
    }

    public void closeHdmiOutput() {
    }

    public void reinit() {
    }

    public void release() {
    }
}
