/*
 * Drives one playlist loop per thread. run takes queued tasks first, then pick chooses the item
 * (an inserted item, the next PDF page, the prepared next item or a freshly resolved one). show
 * starts the item's time and announces it, and waitForItem sleeps until the item ends, preparing
 * the following item three seconds early. Two monitors split the state: lock guards commands,
 * pause, tasks and timing, while resolveLock guards the resolver and the prepared item, and lock
 * is never held while resolveLock is taken. Other threads only set commands, queue tasks or store
 * sync targets; all playing happens on the thread itself.
 */
package sk.dorvedor.slideshow.gui;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.gui.play.NothingToPlay;
import sk.dorvedor.slideshow.gui.play.ToPlay;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.playlist.EntityPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.InterruptableRunnable;

/**
 * Thread that plays the current playlist of one panel (or the background audio): it takes the next
 * item from the playlist, plays it, waits for its length and goes on with the next one.
 * <p>
 * The wait ends early on {@link #interrupt()} (next item), {@link #interruptAndBackward()}
 * (previous item), when the view reports the end of the item ({@link #interruptIfPlayId(int)}) or
 * when a task is queued with {@link #addToRun(InterruptableRunnable)}. While paused, the time of
 * the item stands still. A few seconds before the end, the next item is taken from the playlist
 * and prepared, so it can be shown without delay.
 * <p>
 * Playlists with a sync code are kept in step with other panels and devices through
 * {@link CommunicationService}: the next position is announced before it is due and its start is
 * announced when it is shown; whoever comes first leads, the others follow.
 */
public abstract class ItemThread implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ItemThread.class);

    /**
     * How long before the end of an item the next item is resolved and prepared.
     */
    private static final long PREPARE_AHEAD_MS = 3000;

    /**
     * Shortest time an item is kept, so a playlist of items without length does not spin.
     */
    private static final long MIN_ITEM_MS = 200;

    /**
     * Time an item that can't be shown is kept before the next one.
     */
    private static final long CANT_SHOW_MS = 1000;

    /**
     * Time after a playlist change in which an interrupt is taken as part of the change.
     */
    private static final long SWITCH_INTERRUPT_MS = 1000;

    /**
     * Longest wait for the thread to end in {@link #join()}.
     */
    private static final long JOIN_TIMEOUT_MS = 5000;

    /**
     * What ended the wait for an item.
     */
    private enum Command {
        NONE,
        /**
         * Ends the item and goes forward. waitForItem also returns it for a new task and when the
         * time is up.
         */
        NEXT,
        /**
         * Makes pick use pickPrevious instead of pickForward.
         */
        PREVIOUS,
        /**
         * Next item started because another panel or device started it.
         */
        SYNC
    }

    private final String name;
    private final CurrentPlaylistResolver currentPlaylistResolver;
    /**
     * Shared by pick, prepareNext, resolveFile and the sync alignment, so it is only used under
     * resolveLock.
     */
    private final ToPlayResolver toPlayResolver = new ToPlayResolver();

    /**
     * Guards the waiting state: command, pause, tasks and the timing of the current item.
     */
    private final Object lock = new Object();
    /**
     * Set once by start and never cleared, which is why a stopped thread can't start again.
     */
    private Thread thread;
    /**
     * Volatile because run reads it outside lock. stop sets it under lock, so waiters woken by
     * notifyAll see it.
     */
    private volatile boolean running;
    private boolean paused;
    /**
     * A single slot: a newer command replaces one not yet taken. For example, NEXT followed by
     * PREVIOUS before the thread wakes gives only PREVIOUS.
     */
    private Command command = Command.NONE;
    /**
     * Tasks from addToRun, which end the item at once and run before eventualTasks.
     */
    private final Deque<InterruptableRunnable> tasks = new ArrayDeque<>();
    private final Deque<InterruptableRunnable> eventualTasks = new ArrayDeque<>();
    /**
     * Times in milliseconds of the monotonic clock from now(); getRemaining combines them with
     * lengthMs.
     */
    private long itemStart;
    private long lengthMs;
    /**
     * Set by setLength during the item, so show keeps that length instead of taking the item's own
     * length again.
     */
    private boolean lengthSet;
    /**
     * Paused time already ended within this item; pausedSince marks the start of a pause that is
     * still running.
     */
    private long pausedTotal;
    private long pausedSince;

    /**
     * Guards the items: the resolver, the prepared next item and the playlist it came from. Never
     * taken while holding {@link #lock}.
     */
    private final Object resolveLock = new Object();
    /**
     * Volatile because interruptIfPlayId and the sync handlers read it from other threads without
     * a lock. It is null while a task runs.
     */
    private volatile ToPlay current;
    /**
     * Playlist of the item on screen. isSwitchInterrupt compares it with switchedTo, the playlist
     * current at the last clearNext, within SWITCH_INTERRUPT_MS of switchTime.
     */
    private volatile PlaylistWrapper shownFrom;
    private volatile PlaylistWrapper switchedTo;
    private volatile long switchTime;
    /**
     * The prepared next item and its playlist; pick takes next only while nextPlaylist is still
     * the current playlist.
     */
    private ToPlay next;
    private PlaylistWrapper nextPlaylist;
    /**
     * Playlist of the last resolve call, recorded even when it is null.
     */
    private PlaylistWrapper resolvedFrom;
    /**
     * Set by clearNext and cleared by the next pick. While it is set, the current PDF does not go
     * on to its next page.
     */
    private boolean nextCleared;
    /**
     * Item that pick shows before anything else, set by playInserted.
     */
    private ToPlay inserted;
    /**
     * Position of the prepared next item, read by confirmPlay without a lock.
     */
    private volatile Integer nextPosition;
    /**
     * Position announced by another panel or device; alignToSync takes it once and clears it.
     */
    private volatile Integer syncTargetPosition;

    /**
     * Kept for getLastFileName and getFormattedPosition, even while a task has cleared current.
     */
    private volatile String lastFileName;
    private volatile int lastPosition;

    /**
     * Item thread of a display panel.
     *
     * @param name name of the thread
     * @param panelItemId id of the panel, whose schedule gives the playlist
     */
    protected ItemThread(String name, Integer panelItemId) {
        this.name = name;
        this.currentPlaylistResolver = new CurrentPlaylistResolver(this, panelItemId);
    }

    /**
     * Item thread of the background audio.
     *
     * @param name name of the thread
     */
    protected ItemThread(String name) {
        this.name = name;
        this.currentPlaylistResolver = new CurrentPlaylistResolver(this);
    }

    /**
     * Plays the item in the panel or player of this thread.
     */
    protected abstract void play(ToPlay toPlay) throws CantShowException;

    /**
     * Prepares the item before it is played. Does nothing by default.
     */
    protected void prepare(ToPlay toPlay) {
        // Nothing
    }

    /**
     * Called on the thread before the first item. Does nothing by default.
     */
    protected void onStart() {
        // Nothing
    }

    /**
     * Called on the thread after it was stopped. Does nothing by default.
     */
    protected void onStop() {
        // Nothing
    }

    /**
     * Called after an item was played. Does nothing by default.
     */
    protected void onShown(ToPlay toPlay) {
        // Nothing
    }

    /**
     * Pauses the media of the current item. Does nothing by default.
     */
    protected void onPause() {
        // Nothing
    }

    /**
     * Resumes the media of the current item. Does nothing by default.
     */
    protected void onResume() {
        // Nothing
    }

    /**
     * Starts playing. A stopped thread is not started again.
     */
    public void start() {
        synchronized (lock) {
            if (thread != null) {
                return;
            }
            running = true;
            thread = new Thread(this, name);
            // As a daemon, the thread does not keep the JVM alive at exit.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Stops playing after the current step; use {@link #join()} to wait for the end.
     */
    public void stop() {
        synchronized (lock) {
            running = false;
            // Wakes waitForItem or sleep, which check running first and end the item or task.
            lock.notifyAll();
        }
    }

    /**
     * Waits until the thread ends, at most 5 seconds, so a thread blocked on the UI thread can't
     * block the UI thread that waits for it.
     */
    public void join() {
        Thread tempThread;
        synchronized (lock) {
            tempThread = thread;
        }
        // A thread that joins itself, for example from a task, would only wait out the timeout, so
        // it returns at once.
        if (tempThread == null || tempThread == Thread.currentThread()) {
            return;
        }
        try {
            tempThread.join(JOIN_TIMEOUT_MS);
            if (tempThread.isAlive()) {
                LOG.warn("Item thread {} didn't end in {} ms", name, JOIN_TIMEOUT_MS);
            }
        } catch (InterruptedException ex) {
            // Keeps the caller's interrupt flag set for its own code.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends the current item (or the sleep of a running task) and goes on with the next one.
     */
    public void interrupt() {
        setCommand(Command.NEXT);
    }

    /**
     * Ends the current item and goes back to the previous one (the previous page of a PDF).
     */
    public void interruptAndBackward() {
        setCommand(Command.PREVIOUS);
    }

    /**
     * Ends the current item only if it is the one with the given play id, so a late report of an
     * older item does not skip the current one.
     *
     * @param playId play id of the item that ended
     */
    public void interruptIfPlayId(int playId) {
        ToPlay tempCurrent = current;
        // A task clears current, so reports that arrive during a task end nothing.
        if (tempCurrent != null && tempCurrent.getPlayId() == playId) {
            LOG.trace("Item {} ended in {}", tempCurrent, name);
            interrupt();
        }
    }

    /**
     * Pauses: the time of the current item stands still and its media pause.
     */
    public void pause() {
        synchronized (lock) {
            if (paused) {
                return;
            }
            paused = true;
            // A pause that starts now is counted in getRemaining from pausedSince until resume.
            pausedSince = now();
            // notifyAll makes waitForItem drop its timed wait and wait without a timeout.
            lock.notifyAll();
        }
        LOG.debug("Item thread {} paused", name);
        onPause();
    }

    /**
     * Resumes after {@link #pause()}; the current item plays for the rest of its time.
     */
    public void resume() {
        synchronized (lock) {
            if (!paused) {
                return;
            }
            paused = false;
            // For example, pausing at 5000 and resuming at 8000 adds 3000, so a 10000 ms item ends
            // 3000 ms later than planned.
            pausedTotal += now() - pausedSince;
            lock.notifyAll();
        }
        LOG.debug("Item thread {} resumed", name);
        onResume();
    }

    public void pauseOrResume() {
        if (isPaused()) {
            resume();
        } else {
            pause();
        }
    }

    public boolean isPaused() {
        synchronized (lock) {
            return paused;
        }
    }

    /**
     * Sets the length of the current item, counted from its start, for example the length of a
     * video once the player knows it.
     *
     * @param length length in milliseconds
     */
    public void setLength(long length) {
        synchronized (lock) {
            // The length is counted from itemStart, so a 60000 ms video reported 2 seconds after
            // its start still has about 58000 ms left. notifyAll makes the wait use the new
            // length.
            lengthMs = length;
            lengthSet = true;
            lock.notifyAll();
        }
    }

    /**
     * Drops the prepared next item if it came from another playlist than the current one, so after
     * a playlist change no item of the old playlist is shown. The item that is shown stays until
     * it ends or the thread is interrupted.
     */
    public void clearNext() {
        // Recorded before resolveLock is taken, so isSwitchInterrupt can match an interrupt that
        // follows the change.
        switchedTo = currentPlaylistResolver.getCurrentPlaylist();
        switchTime = now();
        synchronized (resolveLock) {
            nextCleared = true;
            // Only the prepared item is dropped, and the resolver reverts the item it had taken
            // for it. The shown item and its time stay.
            if (next != null && nextPlaylist != currentPlaylistResolver.getCurrentPlaylist()) {
                dropNext();
            }
        }
    }

    /**
     * Runs the task on this thread in place of the current item: the item ends now. Tasks may show
     * their own content and {@link #sleep(long)}.
     */
    public void addToRun(InterruptableRunnable task) {
        synchronized (lock) {
            tasks.add(task);
            // The waiting item sees a non-empty task queue and ends with NEXT, so the task runs
            // before the next item.
            lock.notifyAll();
        }
    }

    /**
     * Runs the task on this thread once the current item ends.
     */
    public void addToRunEventually(InterruptableRunnable task) {
        synchronized (lock) {
            // No notify: the task waits until the item ends by its time or by a command.
            eventualTasks.add(task);
        }
    }

    /**
     * Sleeps in a task run by this thread.
     *
     * @param millis time to sleep in milliseconds
     * @throws InterruptedException if the thread is stopped or interrupted, or another task is
     *                              queued with addToRun, before the time passes
     */
    public void sleep(long millis) throws InterruptedException {
        // The end is fixed before the lock is taken, so time spent waiting for the lock counts
        // toward the sleep.
        long end = now() + millis;
        synchronized (lock) {
            while (true) {
                if (!running) {
                    throw new InterruptedException("Item thread " + name + " stopped");
                }
                if (command != Command.NONE) {
                    // The command is taken here, so the interrupt that ends a task's sleep does
                    // not also skip the item after the task.
                    Command tempCommand = command;
                    command = Command.NONE;
                    throw new InterruptedException("Item thread " + name + " interrupted by " + tempCommand);
                }
                if (!tasks.isEmpty()) {
                    // The new task stays queued; runTasks takes it once this task returns.
                    throw new InterruptedException("Item thread " + name + " has a new task");
                }
                long remaining = end - now();
                if (remaining <= 0) {
                    return;
                }
                // Notifies and early wakeups just repeat the checks with the time still left.
                lock.wait(remaining);
            }
        }
    }

    public CurrentPlaylistResolver getCurrentPlaylistResolver() {
        return currentPlaylistResolver;
    }

    /**
     * @return sync code of the current playlist, null if it has none
     */
    public String getPlaylistSyncCode() {
        PlaylistWrapper playlist = currentPlaylistResolver.getCurrentPlaylist();
        String syncCode = playlist != null ? playlist.getSyncCode() : null;
        // An empty sync code counts as none.
        return syncCode != null && !syncCode.isEmpty() ? syncCode : null;
    }

    /**
     * Another panel or device with the same playlist sync code announced the position it plays
     * next. This thread takes the same position as its next item.
     *
     * @param position position of the next item
     * @param source who announced it, for the log
     */
    public void confirmPrepare(Integer position, String source) {
        if (position == null) {
            return;
        }
        ToPlay tempCurrent = current;
        if (tempCurrent != null && tempCurrent.getPosition() == position) {
            // Already showing it
            return;
        }
        LOG.trace("Item thread {} will play position {} next, announced by {}", name, position, source);
        // alignToSync uses it when the next item is prepared or picked.
        syncTargetPosition = position;
    }

    /**
     * Another panel or device with the same playlist sync code started the item at the position;
     * if it is the next item here, it starts now.
     *
     * @param position position of the started item
     */
    public void confirmPlay(Integer position) {
        if (position == null) {
            return;
        }
        ToPlay tempCurrent = current;
        if (tempCurrent != null && tempCurrent.getPosition() == position) {
            return;
        }
        // Only a position this thread has prepared, or was told to take next, starts early; others
        // are ignored.
        if (position.equals(nextPosition) || position.equals(syncTargetPosition)) {
            LOG.trace("Item thread {} starts position {} in sync", name, position);
            // Kept as the target, so pick lands on this position whichever way it was known.
            syncTargetPosition = position;
            // SYNC makes show skip its own announcement, since the others already started.
            setCommand(Command.SYNC);
        }
    }

    /**
     * @return file name of the item shown last, null before the first one
     */
    public String getLastFileName() {
        return lastFileName;
    }

    /**
     * @return position of the item shown last in the playlist, for example "(3)" for the third
     * item or "(3.2)" for the second file picked by the third item
     */
    public String getFormattedPosition() {
        int position = lastPosition;
        int index = position / 1000 + 1;
        int file = position % 1000;
        // For example, 2000 gives "(3)" and 3001 gives "(4.2)"; 0 before the first item gives
        // "(1)".
        return file > 0 ? "(" + index + "." + (file + 1) + ")" : "(" + index + ")";
    }

    /**
     * @return the item shown now, null between items
     */
    protected ToPlay getCurrent() {
        return current;
    }

    /**
     * Shows the given item next, in place of the playlist's next item, which follows it.
     */
    protected void playInserted(ToPlay toPlay) {
        synchronized (resolveLock) {
            // Held under resolveLock because pick reads and clears it there.
            inserted = toPlay;
        }
        // SYNC ends the current item, and show does not announce the inserted item.
        setCommand(Command.SYNC);
    }

    /**
     * Resolves a file of the content folder to an item, with the resolver of this thread.
     */
    protected ToPlay resolveFile(String fileName, int length) throws SQLException, IOException {
        synchronized (resolveLock) {
            return toPlayResolver.resolveFile(fileName, length);
        }
    }

    @Override
    public void run() {
        LOG.debug("Item thread {} started", name);
        try {
            onStart();
        } catch (RuntimeException | LinkageError ex) {
            LOG.error("Can't start item thread {}", name, ex);
            // A failing onStart ends the thread without onStop and without any item.
            return;
        }
        // The first item is picked forward.
        Command tempCommand = Command.NEXT;
        while (running) {
            try {
                runTasks();
                // A stop during the tasks ends the loop before another item is picked.
                if (!running) {
                    break;
                }
                ToPlay toPlay = pick(tempCommand);
                show(toPlay, tempCommand);
                // The returned command chooses how the next item is picked.
                tempCommand = waitForItem();
            } catch (InterruptedException ex) {
                // Only stop() ends the thread; an interrupt of the Java thread just ends the item.
                LOG.debug("Item thread {} interrupted", name);
                tempCommand = Command.NEXT;
            } catch (RuntimeException | LinkageError ex) {
                // A failing item (or a missing native library of one item type) must not end the
                // playback of the others.
                LOG.error("Error in item thread {}", name, ex);
                tempCommand = Command.NEXT;
                try {
                    synchronized (lock) {
                        if (running) {
                            // The pause keeps a failing item from looping without delay; stop
                            // wakes it through notifyAll.
                            lock.wait(CANT_SHOW_MS);
                        }
                    }
                } catch (InterruptedException ie) {
                    LOG.debug("Item thread {} interrupted", name);
                }
            }
        }
        try {
            // Runs on this thread once running is false, after the last item or task.
            onStop();
        } catch (RuntimeException ex) {
            LOG.warn("Can't stop item thread {} cleanly", name, ex);
        }
        LOG.debug("Item thread {} ended", name);
    }

    private void setCommand(Command newCommand) {
        synchronized (lock) {
            command = newCommand;
            lock.notifyAll();
        }
    }

    /**
     * Runs the queued tasks, those added with addToRun first.
     */
    private void runTasks() {
        while (running) {
            InterruptableRunnable task;
            synchronized (lock) {
                task = tasks.poll();
                if (task == null) {
                    task = eventualTasks.poll();
                }
            }
            if (task == null) {
                return;
            }
            // The item on screen gives way to the task, so late reports of it end nothing.
            current = null;
            try {
                // An InterruptedException from the task's sleep ends only that task; the loop goes
                // on with the next queued one.
                task.run();
            } catch (InterruptedException ex) {
                LOG.debug("Task on item thread {} interrupted: {}", name, ex.getMessage());
            } catch (RuntimeException ex) {
                LOG.error("Task on item thread {} failed", name, ex);
            } finally {
                // A task may have set the interrupt flag of the Java thread after its sleep ended
                Thread.interrupted();
            }
        }
    }

    /**
     * Chooses the item to show after the current one.
     */
    private ToPlay pick(Command lastCommand) {
        synchronized (resolveLock) {
            ToPlay previous = current;
            // The flag is consumed once per pick, so only the first pick after clearNext skips the
            // PDF's next page.
            boolean cleared = nextCleared;
            nextCleared = false;
            ToPlay result;
            // next, nextPlaylist and nextPosition stay untouched, so the prepared item is shown
            // after the inserted one.
            if (inserted != null) {
                // An item started in sync by another device; the prepared next item stays
                result = inserted;
                inserted = null;
            } else {
                result = lastCommand == Command.PREVIOUS ? pickPrevious(previous, cleared) : pickForward(previous, cleared);
                if (result != previous) {
                    // The playlist is recorded only for a new item: next came from nextPlaylist,
                    // and anything else from the last resolve.
                    shownFrom = result == next ? nextPlaylist : resolvedFrom;
                }
                // Whatever was prepared is used or given up now, so the next wait prepares again.
                next = null;
                nextPlaylist = null;
                nextPosition = null;
            }
            current = result;
            return result;
        }
    }

    private ToPlay pickForward(ToPlay previous, boolean cleared) {
        // The next page of a PDF, unless the playlist was changed meanwhile
        if (!cleared && previous != null && previous.canGoForward()) {
            return previous;
        }
        if (next != null) {
            PlaylistWrapper playlist = currentPlaylistResolver.getCurrentPlaylist();
            // A scheduled playlist is checked again, so a schedule change that came while the
            // current item played applies now and not one item later.
            if (nextPlaylist == playlist && !currentPlaylistResolver.isSetPlaylist()) {
                // This call can change the current playlist, and the comparison below then drops
                // the prepared item.
                playlist = currentPlaylistResolver.resolveCurrentPlaylist();
            }
            if (nextPlaylist == playlist) {
                // The prepared item is used as it is, unless a sync target asks for another
                // position.
                return alignToSync(next, playlist);
            }
            // Otherwise the prepared item belongs to an old playlist and is dropped, with the
            // resolver reverting it.
            dropNext();
        }
        ToPlay result = resolve(1);
        return alignToSync(result, resolvedFrom);
    }

    private ToPlay pickPrevious(ToPlay previous, boolean cleared) {
        // The previous page of a PDF (canGoBackward moves its page back)
        if (!cleared && previous != null && previous.canGoBackward()) {
            return previous;
        }
        int forward;
        if (next != null && nextPlaylist == currentPlaylistResolver.getCurrentPlaylist()) {
            // The playlist already stands on the prepared next item, so the previous one is two
            // back; the resolver also reverts the file picked for the prepared item.
            forward = -2;
            // For example, with current item 4 and item 5 prepared, -2 lands on 3; without a
            // prepared item, -1 from 4 also lands on 3.
            next = null;
        } else {
            dropNext();
            forward = -1;
        }
        return resolve(forward);
    }

    /**
     * Takes an item from the current playlist.
     *
     * @param forward 1 for the next item, -1 for the previous one, -2 for the one before the
     *                prepared next item
     */
    private ToPlay resolve(int forward) {
        PlaylistWrapper playlist = currentPlaylistResolver.resolveCurrentPlaylist();
        resolvedFrom = playlist;
        // With no playlist, the panel shows nothing for 5 seconds (show multiplies item lengths by
        // 1000) and then tries again.
        if (playlist == null) {
            // The schedule could not be read; try again later
            return new NothingToPlay(true).setLength(5);
        }
        int tempForward = forward;
        if (!currentPlaylistResolver.isPlaylistStarted()) {
            // A playlist that was just set or scheduled starts with its first item
            LOG.debug("Item thread {} starts playlist '{}'", name, playlist.getName());
            currentPlaylistResolver.setPlaylistStarted();
            if (UserSettings.PLAYLIST_CHANGE_RESET_ORDER.getBoolean()) {
                // The file order of alphabetical picking restarts only when the setting asks for
                // it.
                toPlayResolver.resetAlphabeticalFilePicker();
            }
            // A fresh playlist always starts forward, even after a PREVIOUS command.
            tempForward = 1;
        }
        return toPlayResolver.resolve(playlist, tempForward);
    }

    /**
     * Moves to the position announced by another panel or device with the same sync code, if it
     * differs from the candidate's position. Only entity playlists can move to a position.
     */
    private ToPlay alignToSync(ToPlay candidate, PlaylistWrapper playlist) {
        Integer target = syncTargetPosition;
        // The target is used once, whether or not a move follows.
        syncTargetPosition = null;
        if (target == null || candidate.getPosition() == target
                || !(playlist instanceof EntityPlaylistWrapper entityPlaylist)
                || playlist != currentPlaylistResolver.getCurrentPlaylist()
                || getPlaylistSyncCode() == null) {
            return candidate;
        }
        // Positions are the index in the playlist times 1000 (plus the file picked by the item)
        int forward = target / 1000 - entityPlaylist.getPosition();
        // For example, a target of 7002 with the playlist at index 4 gives forward 3. The move
        // counts from the playlist's current index, not from the candidate's position.
        LOG.debug("Item thread {} moves from position {} to {} to keep in sync", name, candidate.getPosition(), target);
        // The candidate's preloaded item is reverted first, so the move starts from where the
        // candidate was taken.
        toPlayResolver.revertPreloadedItem();
        return toPlayResolver.resolve(entityPlaylist, forward);
    }

    private void dropNext() {
        // Callers hold resolveLock; revertPreloadedItem is called only when something was
        // prepared.
        if (next != null) {
            LOG.trace("Item thread {} drops prepared item {}", name, next);
            next = null;
            nextPlaylist = null;
            nextPosition = null;
            toPlayResolver.revertPreloadedItem();
        }
    }

    /**
     * Plays the item and starts its time.
     */
    private void show(ToPlay toPlay, Command lastCommand) {
        synchronized (lock) {
            itemStart = now();
            pausedTotal = 0;
            // With pausedSince set to the start, an item shown while paused has used no time when
            // resume comes.
            pausedSince = itemStart;
            lengthMs = toPlay.getLength() * 1000L;
            // Cleared before play, so a setLength call made while play runs wins over the item's
            // own length below.
            lengthSet = false;
        }
        lastFileName = toPlay.getFileName();
        lastPosition = toPlay.getPosition();

        // Tell the others, unless this item was started by them
        if (lastCommand != Command.SYNC) {
            String syncCode = getPlaylistSyncCode();
            if (syncCode != null) {
                // Announces the position to the panels and devices with the same playlist sync
                // code.
                CommunicationService.sendRunNext(syncCode, toPlay.getPosition());
            } else if (toPlay.getSyncCode() != null && !toPlay.getSyncCode().isEmpty()) {
                // Without a playlist sync code, an item with its own sync code is announced by
                // that code and with no position.
                CommunicationService.sendRunNext(toPlay.getSyncCode(), null);
            }
        }

        LOG.debug("Item thread {} plays {}", name, toPlay);
        boolean shown = true;
        try {
            play(toPlay);
        } catch (CantShowException ex) {
            LOG.warn("Can't play {} in {}: {}", toPlay, name, ex.getMessage());
            shown = false;
        }
        boolean tempPaused;
        synchronized (lock) {
            if (!shown) {
                // An item that can't be shown stays for CANT_SHOW_MS (1 s) instead of its length.
                lengthMs = CANT_SHOW_MS;
            } else if (!lengthSet) {
                // Some items know their length only after they were played
                lengthMs = toPlay.getLength() * 1000L;
            }
            tempPaused = paused;
        }
        if (shown) {
            onShown(toPlay);
            // A pause that came before or during play is applied to the media just started.
            if (tempPaused) {
                onPause();
            }
        }
    }

    /**
     * Waits until the current item ends and prepares the next item shortly before.
     *
     * @return what ended the wait
     */
    private Command waitForItem() throws InterruptedException {
        // prepareNext runs at most once per item.
        boolean prepared = false;
        while (true) {
            synchronized (lock) {
                while (true) {
                    if (!running) {
                        return Command.NONE;
                    }
                    if (command != Command.NONE) {
                        Command tempCommand = command;
                        command = Command.NONE;
                        // A NEXT right after a playlist change whose item is already on screen is
                        // dropped and the wait goes on; every other command ends the wait.
                        if (tempCommand != Command.NEXT || !isSwitchInterrupt()) {
                            return tempCommand;
                        }
                        continue;
                    }
                    // A queued task ends the item; run runs it before picking.
                    if (!tasks.isEmpty()) {
                        return Command.NEXT;
                    }
                    long remaining = getRemaining();
                    if (!prepared && remaining <= PREPARE_AHEAD_MS) {
                        // Leaves lock before prepareNext takes resolveLock, keeping the order in
                        // which the two monitors are never nested the other way.
                        break;
                    }
                    if (paused) {
                        // A paused item waits with no timeout until resume, a command, a task or
                        // stop notifies.
                        lock.wait();
                    } else if (remaining <= 0) {
                        return Command.NEXT;
                    } else {
                        // For example, with 10000 ms left and nothing prepared, it waits 7000,
                        // prepares, then waits the last 3000.
                        lock.wait(prepared ? remaining : remaining - PREPARE_AHEAD_MS);
                    }
                }
            }
            prepared = true;
            prepareNext();
        }
    }

    /**
     * A playlist change drops the prepared item and interrupts the thread. When the item on screen
     * already comes from the new playlist (the change came while it was being taken), the
     * interrupt is not needed and would skip the new playlist's first item.
     *
     * @return true if the interrupt belongs to a change that is already applied
     */
    private boolean isSwitchInterrupt() {
        PlaylistWrapper tempSwitchedTo = switchedTo;
        // Matches only within SWITCH_INTERRUPT_MS of clearNext, and only once, since switchedTo is
        // cleared right after.
        if (tempSwitchedTo != null && tempSwitchedTo == shownFrom && now() - switchTime < SWITCH_INTERRUPT_MS) {
            switchedTo = null;
            LOG.trace("Item thread {} already plays playlist '{}'", name, tempSwitchedTo.getName());
            return true;
        }
        return false;
    }

    /**
     * @return time left of the current item in milliseconds; guarded by lock
     */
    private long getRemaining() {
        long time = now();
        // For example, started at 0, now at 10000, paused 2000 in total and not paused now:
        // elapsed is 8000, so a 10000 ms item has 2000 left. A length of 0 still counts as 200.
        long elapsed = time - itemStart - pausedTotal - (paused ? time - pausedSince : 0);
        return Math.max(lengthMs, MIN_ITEM_MS) - elapsed;
    }

    /**
     * Takes the next item from the playlist and prepares it (or the next page of the current PDF).
     */
    private void prepareNext() {
        ToPlay toPrepare;
        Integer announce = null;
        Integer announceLength = null;
        synchronized (resolveLock) {
            ToPlay tempCurrent = current;
            if (tempCurrent == null) {
                return;
            }
            // The PDF's next page is prepared instead of a new item, unless clearNext came since
            // the last pick.
            if (!nextCleared && tempCurrent.canGoForward()) {
                toPrepare = tempCurrent;
            } else {
                if (next == null) {
                    try {
                        // The new item is aligned to any announced sync target before it is
                        // announced itself.
                        next = alignToSync(resolve(1), resolvedFrom);
                    } catch (RuntimeException ex) {
                        // The next item is resolved again when the current one ends
                        LOG.warn("Can't resolve next item in {}", name, ex);
                        return;
                    }
                    nextPlaylist = resolvedFrom;
                    // nextPosition lets confirmPlay recognize when others start this position.
                    nextPosition = next.getPosition();
                    announce = next.getPosition();
                    announceLength = next.getLength();
                }
                toPrepare = next;
            }
        }
        // Announced after leaving resolveLock, and only for a newly resolved item, not for a PDF
        // page or an item prepared earlier.
        if (announce != null) {
            String syncCode = getPlaylistSyncCode();
            if (syncCode != null) {
                CommunicationService.sendPrepareNext(syncCode, announce, announceLength);
            }
        }
        try {
            prepare(toPrepare);
        } catch (RuntimeException ex) {
            LOG.warn("Can't prepare {} in {}", toPrepare, name, ex);
        }
    }

    private static long now() {
        // nanoTime is monotonic, so changes of the wall clock neither stretch nor cut items.
        return System.nanoTime() / 1_000_000L;
    }

}
