/*
 * Holds one variable assignment: a fixed name, a changeable value and a setBack flag, which
 * toString renders as "set: name = value" plus " (SetBack)" when the flag is set.
 */
package de.evmevik.survey;

class Assignment {
    final String name;
    String value;
    boolean setBack = false;

    Assignment(String name, String value) {
        this.name = name;
        this.value = value;
    }

    Assignment(String name, String value, boolean setBack) {
        this(name, value);
        this.setBack = setBack;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("set: ");
        sb.append(name);
        sb.append(" = ");
        sb.append(value);
        if (setBack) {
            sb.append(" (SetBack)");
        }
        return sb.toString();
    }
}
