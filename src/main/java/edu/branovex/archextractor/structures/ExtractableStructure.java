/*
 * Contract for structures extracted from code: a defining method, resolution of indirect values
 * from def and use boxes, and Alloy output.
 */
package edu.branovex.archextractor.structures;

import java.util.List;

import soot.SootMethod;
import soot.ValueBox;

public interface ExtractableStructure {
	
	SootMethod getDefiningMethod();

	public void resolveIndirectProperties(List<ValueBox> defBoxes, List<ValueBox> useBoxes);
	boolean hasIndirectValue();
	
	public String toAlloyCode(int index);
}
