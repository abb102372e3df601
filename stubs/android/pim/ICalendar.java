// Stand-in for Android's removed hidden iCalendar model (android.pim.ICalendar): components holding named properties,
// which hold named parameters.
package android.pim;

import java.util.ArrayList;
import java.util.List;

public class ICalendar {

    /** A parameter of a property, such as ENCODING=BASE64. */
    public static class Parameter {
        public String name;
        public String value;

        public Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /** A property of a component, with its value and parameters. */
    public static class Property {
        private final String name;
        private final String value;
        private final List<Parameter> parameters = new ArrayList<Parameter>();

        public Property(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        /** The first parameter of that name, or null. */
        public Parameter getFirstParameter(String name) {
            for (Parameter p : parameters) {
                if (p.name.equalsIgnoreCase(name)) return p;
            }
            return null;
        }
    }

    /** A component, such as VEVENT, with its properties. */
    public static class Component {
        private final String name;
        /**
         * Nothing here adds to this list, so every lookup finds nothing; Android's class filled it
         * through addProperty and its parser.
         */
        private final List<Property> properties = new ArrayList<Property>();

        public Component(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The properties of that name, in order; null when there are none. */
        public List<Property> getProperties(String name) {
            List<Property> found = null;
            for (Property p : properties) {
                if (p.getName().equalsIgnoreCase(name)) {
                    if (found == null) found = new ArrayList<Property>();
                    found.add(p);
                }
            }
            return found;
        }

        /** The first property of that name, or null. */
        public Property getFirstProperty(String name) {
            List<Property> found = getProperties(name);
            return found == null ? null : found.get(0);
        }
    }
}
