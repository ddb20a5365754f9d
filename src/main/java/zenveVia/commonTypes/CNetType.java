package zenveVia.commonTypes;

/**
 * Selects which side of a node is meant: its predecessors or its successors.
 */
public enum CNetType {

	PRED, // Predecessor
	SUCC  // Successor
}
