// A stand-in for the wheel library's item model (rubikstudio.library), which no registry here serves:
// written from its callers, it holds just the fields they set.
package rubikstudio.library.model;

public class LuckyItem {
    public String topText;
    public int color;
}
