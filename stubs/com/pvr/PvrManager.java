// Stand-in for the device's system service of the same name: it keeps the brightness levels it was
// given and returns them, sets a property in the getprop stand-in's file (setSystemFeatures(100,
// "name,value")) and keeps the binders added by name.
package com.pvr;

import android.content.Context;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PvrManager {
    private static PvrManager instance;
    public static final Map<String, IBinder> services = new HashMap<>();
    private int[] levels = {0, 0};

    public static synchronized PvrManager getInstance(Context context) {
        if (instance == null) {
            instance = new PvrManager();
        }
        return instance;
    }

    public int[] getScreenbBrightnessLevel() {
        return levels.clone();
    }

    public void setCurrentScreenBrightnessLevel(int global, int vr) {
        levels = new int[] {global, vr};
    }

    public void addSystemService(String name, IBinder binder) {
        services.put(name, binder);
    }

    public void setSystemFeatures(int feature, String value) {
        String path = System.getenv("GETPROP_FILE");
        if (feature != 100 || path == null) {
            return;
        }
        String[] pair = value.split(",", 2);
        try {
            File file = new File(path);
            List<String> lines = new ArrayList<>();
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.startsWith(pair[0] + "=")) {
                        lines.add(line);
                    }
                }
            }
            lines.add(pair[0] + "=" + pair[1]);
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
