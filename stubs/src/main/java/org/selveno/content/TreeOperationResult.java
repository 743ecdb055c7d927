// Stand-in for the host platform: the result of an operation on a content tree; the parts only create it.
package org.selveno.content;

public class TreeOperationResult {
}
