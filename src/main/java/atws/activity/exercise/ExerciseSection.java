/*
 * Lists the two section headers of the exercise list, each marked by a negative conid code.
 * findByCode returns the section whose code equals the contract's conid, or null when the spec is
 * null or nothing matches.
 */
package atws.activity.exercise;

import app.prompt.ContractSpec;

enum ExerciseSection {
    LONG_POSITIONS_SECTION(1, -123),
    SHORT_POSITIONS_SECTION(1, -234);

    private final int kind;
    private final int code;

    public int getCode() {
        return code;
    }

    ExerciseSection(int type, int code) {
        this.kind = type;
        this.code = code;
    }

    public static ExerciseSection findByCode(ContractSpec spec) {
        if (spec == null) {
            return null;
        }

        final int conid = spec.getConid();
        for (ExerciseSection section : ExerciseSection.values()) {
            if (section.getCode() == conid) {
                return section;
            }
        }

        return null;
    }
}
