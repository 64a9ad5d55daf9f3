/*
 * Declares an empty interface with no methods to implement.
 */
package com.valrotra.client.fileserver;

public interface IPipedUpload 
{
    
}
