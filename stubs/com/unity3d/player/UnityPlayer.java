package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. A message to the game is
 * printed and kept in {@link #messages} as "object.method: text", so a run shows it and a test reads it.
 */
public class UnityPlayer {
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String text) {
        String message = gameObject + "." + method + ": " + text;
        messages.add(message);
        System.out.println("[to game] " + message);
    }
}
