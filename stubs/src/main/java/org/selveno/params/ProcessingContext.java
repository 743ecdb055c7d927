// Stand-in for the host platform: the context of a request or job; the parts only hand it on.
package org.selveno.params;

public class ProcessingContext {
}
