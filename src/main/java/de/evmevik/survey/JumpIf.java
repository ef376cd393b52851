/*
 * Data holder for one condition of a question that leads either to a jump or to a screenout.
 */
package de.evmevik.survey;

/**
 * Conditional jump or screenout of a question
 */
class JumpIf {
    int index;

    String expression;
    Integer jumpTarget;
    Integer screenoutTarget;

    /**
     * Debug convenience method
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("   Jumpif:");
        sb.append("\n   - Expression: ");
        sb.append(expression);
        // A set screenoutTarget takes precedence, so jumpTarget is printed only when no screenout
        // is set.
        if (screenoutTarget != null) {
            sb.append("\n   - Screenout: ");
            sb.append(screenoutTarget);
        }
        else {
            sb.append("\n   - Jump: ");
            sb.append(jumpTarget);
        }
        return sb.toString();
    }
}
