package driven.common.util;

public class ThrowableUtil
{
	/** rethrows a VirtualMachineError, such as OutOfMemoryError; returns for any other throwable */
	public static void propagateIfVME(Throwable throwable)
	{
		if (throwable instanceof VirtualMachineError)
			throw (VirtualMachineError) throwable;
	}
}
