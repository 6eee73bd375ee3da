/*
 * Stand-in of the writing board's BLE SDK (com.calnefen.drawinglib), which no registry serves: not the
 * real SDK, no radio. Only the members the app calls. See RyDrawingManager.
 */
package com.calnefen.drawinglib.data;

/**
 * A board as the SDK knows it during one connection. connMode: -1 not checked yet or check failed,
 * 0 bound owner (private), 1 password verified, 2 public / unbound.
 */
public class BleDevice {
    private final String name;
    private final String address;
    private String nickname;
    private int connMode = -1;

    public BleDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** The nickname the board was given, else its BLE name. */
    public String getDisplayName() {
        return nickname != null && !nickname.isEmpty() ? nickname : name;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setConnMode(int connMode) {
        this.connMode = connMode;
    }

    /** -1 while not connected; 2 (public) when the board has no security connection. */
    public int getConnMode(boolean supportSecurity, boolean connected) {
        if (!connected) {
            return -1;
        }
        return supportSecurity ? connMode : 2;
    }

    /** True while this user is the bound owner (private mode, the board has a password). */
    public boolean isMasterMode() {
        return connMode == 0;
    }

    /** True for a board that was never set up: it has no nickname yet. */
    public boolean isNewDevice() {
        return nickname == null || nickname.isEmpty();
    }
}
