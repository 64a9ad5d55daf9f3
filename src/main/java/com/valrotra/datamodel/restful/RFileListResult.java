/*
 * Marshaller for file-list results: marshal passes out the wrapped files, and unmarshal adds each
 * TransferableFile from the payload array to a new FileListResult.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.result.FileListResult;

public class RFileListResult implements IResultMarshaller<FileListResult> {

	@Override
	public Class<? extends FileListResult> getResultClass() {
		return FileListResult.class;
	}

	@Override
	public Object marshal(FileListResult r) {
		if(r == null) return null;
		return r.getValue();
	}

	@Override
	public FileListResult unmarshal(RResult in) {
		FileListResult result = new FileListResult();
		// The payload must be a TransferableFile array. A null payload makes the for-each throw
		// NullPointerException.
		for(TransferableFile transferableFile : (TransferableFile[])in.getResult()){
			result.addFile(transferableFile);
		}
		return result;
	}

}
