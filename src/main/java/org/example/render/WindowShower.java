package org.example.render;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeWin32;
import org.lwjgl.system.Platform;
import org.lwjgl.system.windows.User32;

public final class WindowShower {

    private WindowShower() {
    }

    public static void showWindow(long window) {
        // Win32 handles and User32 exist only on Windows; elsewhere GLFW shows the window
        // normally.
        if (Platform.get() != Platform.WINDOWS) {
            GLFW.glfwShowWindow(window);
            return;
        }
        try {
            long hwnd = GLFWNativeWin32.glfwGetWin32Window(window);
            // Show without activating, then move to the bottom of the Z-order without moving, resizing or activating
            User32.ShowWindow(hwnd, 4);
            User32.SetWindowPos(null, hwnd, 1, 0, 0, 0, 0, 19);
        } catch (Throwable ignored) {
            // Any native failure, errors included, still shows the window through GLFW.
            GLFW.glfwShowWindow(window);
        }
    }
}
