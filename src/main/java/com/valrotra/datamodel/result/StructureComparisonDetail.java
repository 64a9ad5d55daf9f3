/*
 * Four outcomes of comparing a structure item, whose overridden toString returns the same text as
 * name().
 */
package com.valrotra.datamodel.result;

import java.io.Serializable;

public enum StructureComparisonDetail implements Serializable {

	IDENTICAL {
		@Override
		public String toString() {
			return "IDENTICAL";
		}
	},
	
	ADDED {
		@Override
		public String toString() {
			return "ADDED";
		}
	},
	
	REMOVED {
		@Override
		public String toString() {
			return "REMOVED";
		}
	},
	
	CHANGED {
		@Override
		public String toString() {
			return "CHANGED";
		}
	};
	
}
