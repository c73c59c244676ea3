package tds.functions;

/**
 * The vector crypto that encrypted clusters and their distance measure carry.
 */
public interface IVectorFunction {
}
