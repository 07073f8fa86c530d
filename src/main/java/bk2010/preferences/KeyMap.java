package bk2010.preferences;

import bk2010.io.JoyFunction;
import bk2010.io.JoystickMapper;
import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.storage.Setting;
import bk2010.util.Log;

import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps AWT key codes to the BK's KOI-7 key codes, or to joystick functions. The built-in map
 * follows a US keyboard; keyboard.ini changes or adds entries.
 */
public final class KeyMap {
    /**
     * The US layout: each key of PUNCTUATION_KEYS gives the character at the same place in
     * PUNCTUATION, and with Shift the one in PUNCTUATION_SHIFTED.
     */
    private static final int[] PUNCTUATION_KEYS = {
        KeyEvent.VK_0, KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4,
        KeyEvent.VK_5, KeyEvent.VK_6, KeyEvent.VK_7, KeyEvent.VK_8, KeyEvent.VK_9,
        KeyEvent.VK_MINUS, KeyEvent.VK_EQUALS, KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_CLOSE_BRACKET,
        KeyEvent.VK_BACK_SLASH, KeyEvent.VK_SEMICOLON, KeyEvent.VK_QUOTE, KeyEvent.VK_BACK_QUOTE,
        KeyEvent.VK_COMMA, KeyEvent.VK_PERIOD, KeyEvent.VK_SLASH };
    private static final String PUNCTUATION =         "0123456789-=[]\\;'`,./";
    private static final String PUNCTUATION_SHIFTED = ")!@#$%^&*(_+{}|:\"~<>?";

    /**
     * These keys give the same code with or without Shift. F1-F9 are the BK's ПОВТ, КТ, =|=>,
     * |<=, |=>, ИНД СУ, БЛОК РЕД, ШАГ and СБР.
     */
    private static final int[] SPECIAL_KEYS = {
        KeyEvent.VK_SPACE, KeyEvent.VK_ENTER, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_TAB,
        KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN,
        KeyEvent.VK_F1, KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5,
        KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8, KeyEvent.VK_F9 };
    private static final int[] SPECIAL_CODES = {
        040, 012, 030, 011,
        010, 031, 032, 033,
        0201, 003, 0231, 026, 027,
        0202, 0204, 0220, 014 };

    /**
     * Codes by AWT key code, without and with Shift. Joystick functions are stored as
     * JoyFunction.INDEX_OFFSET + ordinal.
     */
    private final Map<Integer, Integer> plain = new HashMap<>();
    private final Map<Integer, Integer> shifted = new HashMap<>();

    /**
     * Builds the built-in map, then applies the file's entries if the file exists.
     */
    public KeyMap(File file) {
        for(int i = 0; i < PUNCTUATION_KEYS.length; i++) {
            plain.put(PUNCTUATION_KEYS[i], (int)PUNCTUATION.charAt(i));
            shifted.put(PUNCTUATION_KEYS[i], (int)PUNCTUATION_SHIFTED.charAt(i));
        }
        // VK_A..VK_Z equal 'A'..'Z'; Shift gives the lower-case codes 0141-0172.
        for(int key = KeyEvent.VK_A; key <= KeyEvent.VK_Z; key++) {
            plain.put(key, key);
            shifted.put(key, key + 040);
        }
        for(int i = 0; i < SPECIAL_KEYS.length; i++) {
            plain.put(SPECIAL_KEYS[i], SPECIAL_CODES[i]);
            shifted.put(SPECIAL_KEYS[i], SPECIAL_CODES[i]);
        }

        ConfigFile configFile = new ConfigFile(file);
        if(configFile.readFromDisk() == false)
            return;
        // Each KeyEvent.VK_ name is looked up as is, and with the "shift." prefix.
        for(Field field : KeyEvent.class.getFields()) {
            if(!field.getName().startsWith("VK_"))
                continue;
            try {
                int key = field.getInt(null);
                readEntry(configFile, field.getName(), key, plain);
                readEntry(configFile, "shift." + field.getName(), key, shifted);
            } catch (IllegalAccessException e) {
                // the VK_ constants are public
            }
        }
    }

    /**
     * The value is a JoyFunction name such as JOY_FIRE1, or an octal BK code.
     */
    private static void readEntry(ConfigFile configFile, String name, int key, Map<Integer, Integer> map) {
        Setting s = configFile.getSetting(name);
        if(s == null)
            return;
        for(JoyFunction function : JoyFunction.values()) {
            if(function.name.equals(s.value)) {
                map.put(key, JoyFunction.INDEX_OFFSET + function.ordinal());
                return;
            }
        }
        try {
            map.put(key, Integer.parseInt(s.value, 8));
        } catch (NumberFormatException e) {
            Log.error("Unknown value " + s.value + " for key " + name);
        }
    }

    /**
     * Hands every plain key given a joystick function to the joystick mapper, which knows key
     * codes only, and enables its alt keys when there is one.
     */
    public void transferJoystickMapping(JoystickMapper joyMapper) {
        boolean found = false;
        for(Map.Entry<Integer, Integer> entry : plain.entrySet()) {
            if(entry.getValue() >= JoyFunction.INDEX_OFFSET) {
                joyMapper.setAltKey(entry.getKey(), JoyFunction.values()[entry.getValue() - JoyFunction.INDEX_OFFSET]);
                found = true;
            }
        }
        if(found)
            joyMapper.enableAltKeys(true);
    }

    /**
     * @return the BK code of the key, a joystick function above 255, or -1 for an unmapped key
     */
    public int getMappedKey(int awtKeyCode, boolean shiftDown) {
        Integer code = (shiftDown ? shifted : plain).get(awtKeyCode);
        if(code == null)
            return -1;
        return code;
    }
}
