package pyramid.backend;

/**
 * config paramters for the pyramid
 */
public class PyramidConfig
{
}
