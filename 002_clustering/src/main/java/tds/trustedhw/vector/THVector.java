package tds.trustedhw.vector;

import tds.common.Rand;
import tds.functions.IVectorFunction;

/**
 * The vector crypto of symmetric mode: symmetric encryption under the key it is given.
 */
public class THVector extends Rand implements IVectorFunction {
}
