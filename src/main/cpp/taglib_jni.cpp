// JNI glue of the library "taglib" over TagLib (placeholder).
