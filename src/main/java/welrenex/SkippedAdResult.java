package welrenex;

public class SkippedAdResult extends AdResult {}
