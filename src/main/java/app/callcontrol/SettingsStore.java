/*
 * Declares a configuration store of named settings. It reads and writes string and boolean values
 * with caller-supplied defaults, and lists settings whole or by index.
 */
package app.callcontrol;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import java.io.Serializable;
import java.util.List;

public interface SettingsStore extends IConfigurationStorage {
    List<Setting> getAll();

    String getString(String name, String defaultValue);

    boolean getBoolean(String name, boolean defaultValue);

    Setting getSetting(String name);

    Setting getSettingAt(int index);

    void putText(String name, String text);

    void putBoolean(String name, boolean value);

    void putString(String key, String value);

    class Setting implements Comparable<Setting>, Serializable {
        public Setting(){}
        public Setting(String name, int order, String value){
            this.name = name;
            this.order = order;
            this.value = value;
        }

        public String name;
        public int order;
        public String value;

        @Override
        public int compareTo(Setting setting) {
            // Orders settings by name only, case-sensitively as String.compareTo does; order and
            // value are ignored. A null name on either side throws NullPointerException.
            return this.name.compareTo(setting.name);
        }

        @Override
        public String toString(){return name;}
    }
}
