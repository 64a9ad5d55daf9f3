/*
 * Streams a result object as UTF-8 JSON to a response stream, counts the characters written, and
 * then logs timing and size. The constructor fixes the log context and substitutes a placeholder
 * when it is null. A single call to write does the encoding. A Result goes through the
 * marshaller's own Result encoding, and any other object goes through its Gson instance. The
 * timing log splits the request into execution, up to the context's end time, and encoding plus
 * streaming after it.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.client.webservice.LogUtil;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountingStreamingOutput implements StreamingOutput {
	public final static Logger log = LoggerFactory.getLogger(CountingStreamingOutput.class);

	final Object result;
	private final IMarshaller marshalHelper;
	private final LogUtil.LogContext logContext;
	/**
	 * Counts the characters handed to the writer, not UTF-8 bytes, so a multi-byte character
	 * counts once; getSize reads it after write.
	 */
	private long size = 0;


	public CountingStreamingOutput(LogUtil.LogContext logContext, Object result,IMarshaller marshalHelper) {
		if(logContext!=null) {
			this.logContext = logContext;
		}
		else {
			log.warn("Using CountingStreamingOutput without proper (null) log context initialized.");
			this.logContext = new LogUtil.LogContext("???", "???", "???", "???", "???", 0L);
		}
		this.result = result;
		this.marshalHelper=marshalHelper;
	}


	@Override
	public void write(OutputStream os) throws IOException {
		try {
			// counts every character written so the streamed size can be logged
			BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), 100000) {
			    @Override
			    public void write(int c) throws IOException {
			        size++;
			        super.write(c);
			    }
			    @Override
			    public void write(char[] cbuf, int off, int len) throws IOException {
			        size += len;
			        super.write(cbuf, off, len);
			    }
				@Override
				public void write(String str, int off, int len) throws IOException {
					size += len;
					super.write(str, off, len);
				}
			};
			if(result instanceof Result) {
				marshalHelper.toJson((Result)result,osw,logContext.getRequestIdentifier());
			}
			else {
				marshalHelper.getGson().toJson(result, osw);
			}
			// Flushing the writer first pushes the rest of the 100000-character buffer into os;
			// without it the tail of the JSON would never reach the stream.
			osw.flush();
			os.flush();
		} finally {
			// This runs even when marshalling throws, so a partial size and the time until failure
			// are still logged. Example: start at 0, execution end at 40 ms and flush at 150 ms
			// give Overall 150, DecodeAndExecution 40 and EncodingAndStream 110. Each conversion
			// truncates to whole milliseconds.
			long flushFinished = System.nanoTime();
			long infoThreshold = 100; // in ms
			if(log.isDebugEnabled() || logContext.isAfterEnd(flushFinished, infoThreshold)) {
				String currentThreadName = Thread.currentThread().getName();
				// The request identifier is appended to the thread name only while the info line
				// is written, and the original name is restored afterwards.
				if(logContext.getRequestIdentifier()!=null && !currentThreadName.contains(logContext.getRequestIdentifier())) {
					Thread.currentThread().setName(currentThreadName+"~"+logContext.getRequestIdentifier());
				}
				log.info("Note: Result streaming finished > {} ms after execution: {} {} {} "
						+ "Overall: {} ms  DecodeAndExecution: {} ms  EncodingAndStream: {} ms  Size: {}",
						infoThreshold,logContext.getMethodName(),logContext.getSystem(),logContext.getType(),
						TimeUnit.MILLISECONDS.convert(flushFinished - logContext.getStartNano(), TimeUnit.NANOSECONDS),
						TimeUnit.MILLISECONDS.convert(logContext.getEndNano() - logContext.getStartNano(), TimeUnit.NANOSECONDS),
						TimeUnit.MILLISECONDS.convert(flushFinished - logContext.getEndNano(), TimeUnit.NANOSECONDS),
						getSize()
						);
				Thread.currentThread().setName(currentThreadName);
			}
		}
	}

	public long getSize() {
		return size;
	}


}
