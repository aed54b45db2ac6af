/*
 * Drives check capture through a fixed series of states, and each state's entry calls a matching
 * on-method of the owning CheckCaptureManager: Init, Settled, Contrast, Lighting, Camera,
 * LockInit, Locked and Capture. Callers feed events through the public methods. Each of these
 * records the event name in _transition, dispatches to the current state object and then clears
 * the name. States advance one step per matching event, and Lock events with a count N, checked
 * against guard queries on the owner, decide the moves among Camera, LockInit, Locked and Capture.
 * Start takes Capture back to Init, LowContrast pulls any state back to Settled and extended
 * LowLight pulls any state back to Init; every other unmatched event is ignored.
 */
package com.lordevel.checkcapture.core;

public class CaptureFSM extends statemap.FSMContext {
	private static final long serialVersionUID = 1L;

	/**
	 * The field is transient, so a deserialized instance has a null owner until setOwner is
	 * called, and every entry action and guard reads it through getOwner.
	 */
	private transient CheckCaptureManager _owner;
	/**
	 * Starts in Map1.Init but does not run its entry action, so call enterStartState afterwards
	 * for onInit to fire.
	 */
	public CaptureFSM(CheckCaptureManager owner) {
		this(owner, Map1.Init);
	}
	public CaptureFSM(CheckCaptureManager owner, CheckCaptureManagerState initState) {
		super(initState);

		_owner = owner;
	}
	/**
	 * Runs the entry action of whatever state the context holds, for example onInit for the
	 * default Init start, and performs no transition.
	 */
	public void enterStartState() {
		getState().entry(this);
		return;
	}
	/**
	 * Each event method sets _transition only while the state handles the event, so getTransition
	 * can report the event name during dispatch.
	 */
	public void Camera() {
		_transition = "Camera";
		getState().Camera(this);
		_transition = "";
		return;
	}
	public void Contrast() {
		_transition = "Contrast";
		getState().Contrast(this);
		_transition = "";
		return;
	}
	public void Light() {
		_transition = "Light";
		getState().Light(this);
		_transition = "";
		return;
	}
	/**
	 * N is passed to the state unchanged, and only Camera, LockInit and Locked read it.
	 */
	public void Lock(int N) {
		_transition = "Lock";
		getState().Lock(this, N);
		_transition = "";
		return;
	}
	public void LowContrast() {
		_transition = "LowContrast";
		getState().LowContrast(this);
		_transition = "";
		return;
	}
	public void LowLight() {
		_transition = "LowLight";
		getState().LowLight(this);
		_transition = "";
		return;
	}
	public void Settled() {
		_transition = "Settled";
		getState().Settled(this);
		_transition = "";
		return;
	}
	public void Start() {
		_transition = "Start";
		getState().Start(this);
		_transition = "";
		return;
	}
	/**
	 * Throws StateUndefinedException instead of returning null when no state is set, and narrows
	 * the statemap state to this machine's state type.
	 */
	public CheckCaptureManagerState getState() throws statemap.StateUndefinedException {
		if (_state == null)
			throw(new statemap.StateUndefinedException());

		return ((CheckCaptureManagerState) _state);
	}
	protected CheckCaptureManager getOwner() {
		return (_owner);
	}
	/**
	 * Rejects null with a NullPointerException; use this to restore the transient owner after
	 * deserialization.
	 */
	public void setOwner(CheckCaptureManager owner) {
		if (owner == null)
			throw(new NullPointerException("null owner"));
		else
			_owner = owner;

		return;
	}
	/**
	 * The state objects are static, so every CaptureFSM instance shares them. Their ids 0 to 7 are
	 * distinct, and the Map1-prefixed names are what getName reports.
	 */
	abstract static class Map1 {
		public static final Map1_Init Init = new Map1_Init("Map1.Init", 0);
		public static final Map1_Settled Settled = new Map1_Settled("Map1.Settled", 1);
		public static final Map1_Contrast Contrast = new Map1_Contrast("Map1.Contrast", 2);
		public static final Map1_Lighting Lighting = new Map1_Lighting("Map1.Lighting", 3);
		public static final Map1_Camera Camera= new Map1_Camera("Map1.Camera", 4);
		public static final Map1_LockInit LockInit= new Map1_LockInit("Map1.LockInit", 5);
		public static final Map1_Locked Locked= new Map1_Locked("Map1.Locked", 6);
		public static final Map1_Capture Capture= new Map1_Capture("Map1.Capture", 7);

	}
	/**
	 * Every state below extends this class, so its handlers apply in any state that does not
	 * override them. Its Default swallows events that have no handler instead of throwing.
	 */
	protected static class Map1_Default extends CheckCaptureManagerState {
		private static final long serialVersionUID = 1L;

		protected Map1_Default(String name, int id) {
			super(name, id);
		}
		/**
		 * LowContrast from any state, Init and Capture included, exits that state and re-enters
		 * Settled, which calls onSettled.
		 */
		protected void LowContrast(CaptureFSM context) {
			{
				context.getState().exit(context);
				context.setState(Map1.Settled);
				context.getState().entry(context);
			}
			return;
		}
		/**
		 * Only extended low light acts: maybeTurnOnTorch runs with the state cleared, and the
		 * finally block still installs Init and runs onInit if it throws. Otherwise the base
		 * handler reaches Default and the event is ignored.
		 */
		protected void LowLight(CaptureFSM context) {
			CheckCaptureManager ctxt = context.getOwner();
			if (ctxt.isExtendedLowLight())
			{
				context.getState().exit(context);
				context.clearState();
				try 
				{
					ctxt.maybeTurnOnTorch();
				}
				finally
				{
					context.setState(Map1.Init);
					context.getState().entry(context);
				}
			}
			else
			{
				super.LowLight(context);
			}

			return;
		}
		protected void Default(CaptureFSM context) {
			// Do Nothing;
		}

	}
	private static final class Map1_Init extends Map1_Default {
		private static final long serialVersionUID = 1L;

		private Map1_Init(String name, int id) {
			super(name, id);
		}
		/**
		 * Entry actions are the only place the owner's on-callbacks fire, so each transition
		 * triggers exactly one of them, for the target state.
		 */
		protected void entry(CaptureFSM context) {
			CheckCaptureManager ctxt = context.getOwner();
			ctxt.onInit();
			return;
		}
		protected void Default(CaptureFSM context) {
			// Do Nothing;
		}
		/**
		 * Apart from the shared LowContrast and LowLight handlers, Settled is the only event that
		 * leaves Init.
		 */
		protected void Settled(CaptureFSM context) {
			{
				context.getState().exit(context);
				context.setState(Map1.Settled);
				context.getState().entry(context);
			}
			return;
		}

	}
	private static final class Map1_Settled extends Map1_Default {
		private static final long serialVersionUID = 1L;

		private Map1_Settled(String name, int id) {
			super(name, id);
		}
		protected void entry(CaptureFSM context) {
			CheckCaptureManager ctxt = context.getOwner();
			ctxt.onSettled();
			return;
		}
		protected void Contrast(CaptureFSM context) {
			{
				context.getState().exit(context);
				context.setState(Map1.Contrast);
				context.getState().entry(context);
			}
			return;
		}
		protected void Default(CaptureFSM context) {
			// Do Nothing;
		}
		protected void LowLight(CaptureFSM context) {
			CheckCaptureManager ctxt = context.getOwner();
			if (ctxt.isExtendedLowLight())
			{
				context.getState().exit(context);
				context.clearState();
				try 
				{
					ctxt.maybeTurnOnTorch();
				}
				finally
				{
					context.setState(Map1.Init);
					context.getState().entry(context);
				}
			}
			else
			{
				super.LowLight(context);
			}

			return;
		}

	}
	private static final class Map1_Contrast extends Map1_Default {
		private static final long serialVersionUID = 1L;

		private Map1_Contrast(String name, int id) {
			super(name, id);
		}
		protected void entry(CaptureFSM context) {
			CheckCaptureManager ctxt = context.getOwner();
			ctxt.onContrast();
			return;
		}
		protected void Default(CaptureFSM context) {
			// Do Nothing;
		}
		protected void Light(CaptureFSM context) {
			{
				context.getState().exit(context);
				context.setState(Map1.Lighting);
				context.getState().entry(context);
			}
			return;
		}
		protected void LowLight(CaptureFSM context) {
			CheckCaptureManager ctxt = context.getOwner();
			if (ctxt.isExtendedLowLight())
			{
				context.getState().exit(context);
				context.clearState();
				try 
				{
					ctxt.maybeTurnOnTorch();
				}
				finally
				{
					context.setState(Map1.Init);
					context.getState().entry(context);
				}
			}
			else
			{
				super.LowLight(context);
			}

			return;
		}

	}
	private static final class Map1_Lighting extends Map1_Default {
		private static final long serialVersionUID = 1L;

		private Map1_Lighting(String name, int id) {
			super(name, id);
		}
		protected void entry(CaptureFSM context) {
			CheckCaptureManager ctxt = context.getOwner();
			ctxt.onLight();
			return;
		}
		protected void Camera(CaptureFSM context) {
			{
				context.getState().exit(context);
				context.setState(Map1.Camera);
				context.getState().entry(context);
			}
			return;
		}
		protected void Default(CaptureFSM context) {
			// Do Nothing;
		}
		protected void LowLight(CaptureFSM context) {
			CheckCaptureManager ctxt = context.getOwner();
			if (ctxt.isExtendedLowLight())
			{
				context.getState().exit(context);
				context.clearState();
				try 
				{
					ctxt.maybeTurnOnTorch();
				}
				finally
				{
					context.setState(Map1.Init);
					context.getState().entry(context);
				}
			}
			else
			{
				super.LowLight(context);
			}

			return;
		}

	}
	private static final class Map1_Camera extends Map1_Default {
		private static final long serialVersionUID = 1L;

		private Map1_Camera(String name, int id) {
			super(name, id);
		}
		protected void entry(CaptureFSM context) {
			CheckCaptureManager ctxt = context.getOwner();
			ctxt.onCamera();
			return;
		}
		/**
		 * Any positive N moves to LockInit, and startFocus runs first only once the focus holdoff
		 * has been reached. For example, Lock(3) before the holdoff goes straight to LockInit,
		 * while an N of 0 or less reaches Default and is ignored.
		 */
		protected void Lock(CaptureFSM context, int N) {
			CheckCaptureManager ctxt = context.getOwner();
			if (N > 0
				&& ctxt.isFocusHoldoffReached())
			{
				context.getState().exit(context);
				context.clearState();
				try 
				{
					ctxt.startFocus();
				}
				finally
				{
					context.setState(Map1.LockInit);
					context.getState().entry(context);
				}
			}
			else if (N > 0)
			{
				context.getState().exit(context);
				context.setState(Map1.LockInit);
				context.getState().entry(context);
			}
			else
			{
				super.Lock(context, N);
			}

			return;
		}

	}
	private static final class Map1_LockInit extends Map1_Default {
		private static final long serialVersionUID = 1L;

		private Map1_LockInit(String name, int id) {
			super(name, id);
		}
		protected void entry(CaptureFSM context) {
			CheckCaptureManager ctxt = context.getOwner();
			ctxt.onLockInit();
			return;
		}
		/**
		 * The guards are tried in order. N == 0 after the lock holdoff drops back to Camera, and N
		 * > 0 with focus achieved and the settle time reached advances to Locked; anything else,
		 * such as N == 0 before the holdoff, stays in LockInit.
		 */
		protected void Lock(CaptureFSM context, int N) {
			CheckCaptureManager ctxt = context.getOwner();
			if (N == 0
				&& ctxt.isLockHoldoffReached())
			{
				context.getState().exit(context);
				context.setState(Map1.Camera);
				context.getState().entry(context);
			}
			else if (N > 0
				&& ctxt.isFocussed()
				&& ctxt.isFocusSettleTimeReached())
			{
				context.getState().exit(context);
				context.setState(Map1.Locked);
				context.getState().entry(context);
			}
			else
			{
				super.Lock(context, N);
			}

			return;
		}

	}
	private static final class Map1_Locked extends Map1_Default {
		private static final long serialVersionUID = 1L;

		private Map1_Locked(String name, int id) {
			super(name, id);
		}
		protected void entry(CaptureFSM context) {
			CheckCaptureManager ctxt = context.getOwner();
			ctxt.onLocked();
			return;
		}
		/**
		 * N == 0 after the lock holdoff returns to Camera. Only N == 4 can advance or refocus:
		 * stable and sharp goes to Capture, while not sharp after the focus holdoff restarts focus
		 * and re-enters LockInit. For example, N == 4 while sharp but unstable matches no branch
		 * and stays Locked.
		 */
		protected void Lock(CaptureFSM context, int N) {
			CheckCaptureManager ctxt = context.getOwner();
			if (N == 0
				&& ctxt.isLockHoldoffReached())
			{
				context.getState().exit(context);
				context.setState(Map1.Camera);
				context.getState().entry(context);
			}
			else if (N == 4
				&& ctxt.isStable()
				&& ctxt.isFocusSharp())
			{
				context.getState().exit(context);
				context.setState(Map1.Capture);
				context.getState().entry(context);
			}
			else if (N == 4
				&& ctxt.isFocusHoldoffReached()
				&& !ctxt.isFocusSharp())
			{
				context.getState().exit(context);
				context.clearState();
				try 
				{
					ctxt.startFocus();
				}
				finally
				{
					context.setState(Map1.LockInit);
					context.getState().entry(context);
				}
			}
			else
			{
				super.Lock(context, N);
			}

			return;
		}

	}
	private static final class Map1_Capture extends Map1_Default {
		private static final long serialVersionUID = 1L;

		private Map1_Capture(String name, int id) {
			super(name, id);
		}
		protected void entry(CaptureFSM context) {
			CheckCaptureManager ctxt = context.getOwner();
			ctxt.onCapture();
			return;
		}
		protected void Default(CaptureFSM context) {
			// Do Nothing;
		}
		/**
		 * Capture leaves only on Start, LowContrast or extended LowLight, and Start restarts the
		 * cycle at Init, which calls onInit.
		 */
		protected void Start(CaptureFSM context) {
			{
				context.getState().exit(context);
				context.setState(Map1.Init);
				context.getState().entry(context);
			}
			return;
		}

	}
	/**
	 * Every event handler here forwards to Default, which throws TransitionUndefinedException
	 * naming the state and the event. Entry and exit do nothing unless a state overrides them.
	 */
	public static abstract class CheckCaptureManagerState extends statemap.State {

		protected CheckCaptureManagerState(String name, int id) {
			super(name, id);
		}
		protected void entry(CaptureFSM context) {
			// Do Nothing;
		}
		protected void exit(CaptureFSM context) {
			// Do Nothing;
		}
		protected void Camera(CaptureFSM context) {
			Default(context);
			return;
		}
		protected void Contrast(CaptureFSM context) {
			Default(context);
			return;
		}
		protected void Light(CaptureFSM context) {
			Default(context);
			return;
		}
		protected void Lock(CaptureFSM context, int N) {
			Default(context);
			return;
		}
		protected void LowContrast(CaptureFSM context) {
			Default(context);
			return;
		}
		protected void LowLight(CaptureFSM context) {
			Default(context);
			return;
		}
		protected void Settled(CaptureFSM context) {
			Default(context);
			return;
		}
		protected void Start(CaptureFSM context) {
			Default(context);
			return;
		}
		protected void Default(CaptureFSM context) {
			throw (
			new statemap.TransitionUndefinedException(
			"State: " +
			context.getState().getName() +
			", Transition: " +
			context.getTransition()));
		}

	}
}
