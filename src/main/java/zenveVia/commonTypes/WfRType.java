package zenveVia.commonTypes;

/**
 * Edge tags in DependencyGraph. One edge can hold several.
 */
public enum WfRType {

	DIRECT,     // Direct follows relation
	LOOPTWO,    // Direct follows relation in a loop of two
	SUCCESSOR,  // Successor
	COUNT       // dummy type not for external use
	
}
