/*
 * Coalesces a stream of simulation snapshots into at most one meshing job at a time on a worker
 * executor, and hands results to a UI executor. offer keeps only the newest revision as pending.
 * drain meshes it and parks the result in ready. dispatch, run on the UI executor, shows a result
 * only if it is newer than the one on screen, and runs the finish callback once the final revision
 * is displayed. Shared fields are guarded by the instance monitor; consumer callbacks run outside
 * it.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.simulation.SimulationSnapshot;
import com.lanririx.cnc.ui.simulation.SimulationSurfaceBuilder;
import com.lanririx.cnc.ui.simulation.UniformSimulationSnapshot;
import com.lanririx.cnc.voxels.VoxelSnapshot;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public final class VoxelPreviewPipeline implements AutoCloseable {
private SimulationSurfaceBuilder mesher;
private final Executor worker,ui;private final Consumer<VoxelRenderData>consumer;private final Consumer<RuntimeException>failure;
/**
 * running is true while a drain loop is queued or active. dispatchPending keeps at most one
 * dispatch queued, so a newer result simply overwrites ready.
 */
private SimulationSnapshot pending;private VoxelRenderData ready;private RuntimeException error;private boolean running,dispatchPending,closed;
private long source=-1,offeredRevision=-1,displayedRevision=-1,finalRevision=Long.MAX_VALUE;private Runnable completion;
private long meshingNanos;
public synchronized long meshingNanos(){return meshingNanos;}
private long surfacesBuilt;
public synchronized long surfacesBuilt(){return surfacesBuilt;}
public VoxelPreviewPipeline(Consumer<VoxelRenderData>consumer,Consumer<RuntimeException>failure){this(ForkJoinPool.commonPool(),SwingUtilities::invokeLater,consumer,failure);}
VoxelPreviewPipeline(Executor worker,Executor ui,Consumer<VoxelRenderData>consumer,Consumer<RuntimeException>failure){this.worker=worker;this.ui=ui;this.consumer=consumer;this.failure=failure;}
public void offer(VoxelSnapshot snapshot){offer(new UniformSimulationSnapshot(snapshot,0));}
public void finish(VoxelSnapshot snapshot,Runnable afterDisplay){finish(new UniformSimulationSnapshot(snapshot,0),afterDisplay);}
public synchronized void offer(SimulationSnapshot snapshot){
// Offers at or below the last offered revision are dropped, so late or repeated snapshots never
// replace newer work.
Objects.requireNonNull(snapshot,"snapshot");if(closed)return;if(source!=-1&&source!=snapshot.sourceId())throw new IllegalArgumentException("One grid per pipeline");source=snapshot.sourceId();if(snapshot.revision()<=offeredRevision)return;
offeredRevision=snapshot.revision();pending=snapshot;if(!running){running=true;worker.execute(this::drain);}
}
public synchronized void finish(SimulationSnapshot snapshot,Runnable afterDisplay){
// Scheduling a dispatch here lets the completion run even when offer ignored the snapshot because
// its revision was already displayed.
if(closed)return;completion=Objects.requireNonNull(afterDisplay);finalRevision=snapshot.revision();offer(snapshot);scheduleDispatch();
}
// Worker loop: meshes only the newest pending snapshot until none is left
private void drain(){
while(true){
SimulationSnapshot snapshot;synchronized(this){if(closed||pending==null){running=false;return;}snapshot=pending;pending=null;}
try{
// The mesher is created from the first snapshot and reused, so whatever it caches carries over
// between snapshots.
SimulationSurfaceBuilder builder;synchronized(this){if(closed){running=false;return;}if(mesher==null)mesher=snapshot.newSurfaceBuilder();builder=mesher;}
// Meshing runs without the monitor, so offer can queue newer snapshots meanwhile; isClosed is
// passed as the cancel check.
VoxelRenderData result=builder.build(snapshot,this::isClosed);
synchronized(this){meshingNanos+=result.getPreparationNanos();surfacesBuilt++;if(!closed){ready=result;scheduleDispatch();}}
}catch(RuntimeException ex){synchronized(this){if(!closed){error=ex;pending=null;scheduleDispatch();}running=false;}return;}
}
}
private void scheduleDispatch(){if(!dispatchPending){dispatchPending=true;ui.execute(this::dispatch);}}
private void dispatch(){
// dispatchPending is cleared first, so a result arriving while the callbacks below run schedules
// another dispatch.
VoxelRenderData result;RuntimeException problem;synchronized(this){dispatchPending=false;if(closed)return;result=ready;ready=null;problem=error;error=null;}
// An error goes to failure and returns before the completion check.
if(problem!=null){failure.accept(problem);return;}if(result!=null&&result.getRevision()>displayedRevision){consumer.accept(result);displayedRevision=result.getRevision();}
Runnable done=null;synchronized(this){if(!closed&&completion!=null&&displayedRevision>=finalRevision){done=completion;completion=null;}}
if(done!=null)done.run();
}
private synchronized boolean isClosed(){return closed;}
/**
 * A build still in flight sees closed through isClosed; its result is dropped in drain.
 */
@Override public synchronized void close(){closed=true;pending=null;ready=null;completion=null;error=null;mesher=null;}
}
