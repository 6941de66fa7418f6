/*
 * Gives concrete requirements real storage for the selector tag, trigger time, trigger repeat and
 * ignore-output-check settings that the interface defaults reject. copySelectorTo carries these
 * values onto another requirement.
 */
package garsavel.modularmachinery.common.crafting;

public abstract class SelectorRequirement implements Requirement {

    private String selectorTag;
    private int triggerTime;
    private boolean triggerRepeatable;
    private boolean ignoreOutputCheck;

    @Override
    public String getSelectorTag() {
        return this.selectorTag;
    }

    @Override
    public void setSelectorTag(String selectorTag) {
        // Empty and null tags both normalise to null, so getSelectorTag never returns an empty
        // string.
        this.selectorTag = selectorTag == null || selectorTag.isEmpty() ? null : selectorTag;
    }

    @Override
    public int getTriggerTime() {
        return this.triggerTime;
    }

    @Override
    public boolean isTriggerRepeatable() {
        return this.triggerRepeatable;
    }

    @Override
    public void setTriggerTime(int triggerTime) {
        // Negative times clamp to 0; for example, -5 is stored as 0.
        this.triggerTime = Math.max(0, triggerTime);
    }

    @Override
    public void setTriggerRepeatable(boolean triggerRepeatable) {
        this.triggerRepeatable = triggerRepeatable;
    }

    @Override
    public boolean isIgnoreOutputCheck() {
        return this.ignoreOutputCheck;
    }

    @Override
    public void setIgnoreOutputCheck(boolean ignoreOutputCheck) {
        this.ignoreOutputCheck = ignoreOutputCheck;
    }

    /**
     * The target receives the values through its own setters, so a target relying on the interface
     * defaults throws for any non-neutral value. Parallelism is copied only when both sides are
     * Parallelizable.
     */
    protected <T extends Requirement> T copySelectorTo(T target) {
        target.setSelectorTag(this.selectorTag);
        target.setTriggerTime(this.triggerTime);
        target.setTriggerRepeatable(this.triggerRepeatable);
        target.setIgnoreOutputCheck(this.ignoreOutputCheck);
        if (this instanceof Parallelizable source && target instanceof Parallelizable copy) {
            copy.setParallelizeUnaffected(source.isParallelizeUnaffected());
            copy.setParallelism(source.getParallelism());
        }
        return target;
    }
}
