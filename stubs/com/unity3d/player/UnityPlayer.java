// Stand-in for the game engine's player class: the engine is not part of this project. It prints
// each message the Java side sends to a game object on one line and keeps it in a public list.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String obj, String method, String arg) {
        String line = obj + "." + method + "(" + arg + ")";
        System.out.println("UnitySendMessage " + line);
        synchronized (messages) {
            messages.add(line);
        }
    }
}
