/*
 * Stand-in for the photo filters' native library (libNativeImageProcessor), which
 * ChoseCubeImageActivityFragment loads. The stand-in filters in stubs/java do all their work in
 * Java, so this library only has to load: it holds nothing.
 */
