package com.torrovik.cardterminal.hal.camera;

/**
 * Which camera AbstractTerminal.initCamera builds: a USB (UVC) camera or a Camera2 camera facing
 * back or front.
 */
public class CameraSettings {

    public enum Priority {
        USB,
        CAMERA2
    }

    public enum Type {
        BACK,
        FRONT
    }

    private final Priority priority;
    private final Type type;

    public CameraSettings(Priority priority, Type type) {
        this.priority = priority;
        this.type = type;
    }

    public Priority getPriority() {
        return priority;
    }

    public Type getType() {
        return type;
    }
}
