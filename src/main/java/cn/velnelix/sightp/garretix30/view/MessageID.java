/*
 * Numeric message ids. MessageConnection tags its outgoing messages with LoadTarget, LoadedTarget,
 * ModelCenter, CameraReversal and VerticalScreenSwitching.
 */
package cn.velnelix.sightp.garretix30.view;

public enum MessageID {
	FoundTarget(100),	
	LoadTarget(101),
	LoadedTarget(102),
	ModelAnimFinish(103),
	ClickModelCallBack(104),
	ModelCenter(105),
	CameraReversal(106),
	VerticalScreenSwitching(107);
    private int id;
	private MessageID(int type) {
		this.id = type;
	}
	
	public int getId() {
		return id;
	}
}
