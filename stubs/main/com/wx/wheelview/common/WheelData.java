// Stand-in for com.wx.wheelview.common.WheelData (WheelView library, served by no registry), written
// from its caller DcOperationFragment.
package com.wx.wheelview.common;

/** One wheel item; the id here is a drawable id. */
public class WheelData {

    private int id;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
