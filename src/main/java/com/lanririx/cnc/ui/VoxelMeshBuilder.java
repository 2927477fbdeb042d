/*
 * Turns a voxel snapshot into render data by meshing only the exposed sides of filled voxels,
 * chunk by chunk. Each chunk's mesh is cached with the surface revision it was built from. A later
 * build for the same source keeps every chunk whose revision is unchanged, drops chunks the
 * snapshot no longer lists and rebuilds the rest. It then merges all cached chunks in key order
 * into one VoxelRenderData. The cache is plain instance state with no locking of its own.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.voxels.VoxelSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

public final class VoxelMeshBuilder {
/**
 * Unit offsets to the six face neighbours; each one is also the outward normal of the face on that
 * side.
 */
private static final int [][]NORMALS={{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
private record ChunkMesh(long revision,RenderGeometry geometry,RenderGeometry pointGeometry,List<VoxelRenderData.VoxelFace>faces,List<double[]>points){}
/**
 * Keyed by chunk key; the TreeMap fixes the merge order, and so which points the subsampling
 * keeps, across builds.
 */
private final Map<Long,ChunkMesh>chunks=new TreeMap<>();
/**
 * builds counts chunk rebuilds over the instance's life and is not reset when the source changes.
 */
private long sourceId=-1,builds;
public long chunkBuilds(){return builds;}
public VoxelRenderData build(VoxelSnapshot snapshot){return build(snapshot,()->false);}
public VoxelRenderData build(VoxelSnapshot snapshot,BooleanSupplier cancelled){
if(SwingUtilities.isEventDispatchThread())throw new IllegalStateException("Voxel meshing must run off EDT");
long started=System.nanoTime();
// Revisions are only compared within one source, so a new source id invalidates every cached
// chunk.
if(sourceId!=snapshot.sourceId()){chunks.clear();sourceId=snapshot.sourceId();}
chunks.keySet().retainAll(snapshot.chunkKeys());
// Rebuild only chunks whose surface revision changed
for(long key:snapshot.chunkKeys()){
if(cancelled.getAsBoolean())throw new CancellationException();
var previous=chunks.get(key);
if(previous!=null&&previous.revision()==snapshot.surfaceRevision(key))continue;
// If cancellation hits between chunks, entries already rebuilt keep their new revision, so the
// next call does not redo them.
chunks.put(key,buildChunk(snapshot,key));builds++;
}
Map<Long,RenderGeometry>geometries=new TreeMap<>();Map<Long,RenderGeometry>pointGeometries=new TreeMap<>();List<VoxelRenderData.VoxelFace>faces=new ArrayList<>();List<double[]>points=new ArrayList<>();
// Subsample the point list to roughly 100k entries
int count=chunks.values().stream().mapToInt(chunk->chunk.points().size()).sum();int stride=Math.max(1,(int)Math.ceil(count/100_000.0));int index=0;
for(var entry:chunks.entrySet()){
if(cancelled.getAsBoolean())throw new CancellationException();
var chunk=entry.getValue();if(chunk.geometry().vertexCount()>0)geometries.put(entry.getKey(),chunk.geometry());
if(chunk.pointGeometry().vertexCount()>0)pointGeometries.put(entry.getKey(),chunk.pointGeometry());
// index runs across all chunks rather than restarting per chunk, so the stride spreads evenly over
// the whole list.
faces.addAll(chunk.faces());for(double[]point:chunk.points())if(index++%stride==0)points.add(point);
}
return new VoxelRenderData(points,faces,snapshot.minBounds(),snapshot.maxBounds(),snapshot.resolution(),geometries,pointGeometries,snapshot.sourceId(),snapshot.revision(),builds,System.nanoTime()-started);
}
private static ChunkMesh buildChunk(VoxelSnapshot snapshot,long key){
var geometry=RenderGeometry.builder(RenderGeometry.Topology.TRIANGLES);List<VoxelRenderData.VoxelFace>faces=new ArrayList<>();List<double[]>points=new ArrayList<>();double half=snapshot.resolution()*0.5;
snapshot.forEachFilled(key,(x,y,z)->{
double[]point=null;
// Emit a face for every side that borders an empty voxel
for(int[]normal:NORMALS)if(!snapshot.getVoxel(x+normal[0],y+normal[1],z+normal[2])){
// A voxel's point is added once, on its first exposed face, so points holds one entry per surface
// voxel.
if(point==null){point=snapshot.point(x,y,z);points.add(point);}
double[]center={point[0]+normal[0]*half,point[1]+normal[1]*half,point[2]+normal[2]*half};double[]n={normal[0],normal[1],normal[2]};faces.add(new VoxelRenderData.VoxelFace(center,n));
// The quad becomes two triangles sharing corners 0 and 2.
double[][]corners=faceCorners(center,n,half);geometry.triangle(corners[0],corners[1],corners[2],n).triangle(corners[0],corners[2],corners[3],n);
}
});
var pointGeometry=RenderGeometry.builder(RenderGeometry.Topology.POINTS);points.forEach(point->pointGeometry.vertex(point,null));
return new ChunkMesh(snapshot.surfaceRevision(key),geometry.build(),pointGeometry.build(),List.copyOf(faces),List.copyOf(points));
}
/**
 * Returns the four corners of a square of side 2·half centred on center and lying flat against the
 * face.
 */
static double[][]faceCorners(double[]center,double[]normal,double half){
// axis is the normal's nonzero component; u and v are the next two axes in cyclic order, so u × v
// points along +axis and the offsets run counterclockwise seen from that side.
int axis=Math.abs(normal[0])>0.5?0:Math.abs(normal[1])>0.5?1:2;int u=(axis+1)%3,v=(axis+2)%3;var corners=new double[4][];int[][]offsets={{-1,-1},{1,-1},{1,1},{-1,1}};
for(int i=0;i<4;i++){corners[i]=center.clone();corners[i][u]+=offsets[i][0]*half;corners[i][v]+=offsets[i][1]*half;}
// Reverse winding for faces pointing along the negative axis
if(normal[axis]<0){double[]swap=corners[1];corners[1]=corners[3];corners[3]=swap;}return corners;
}
}
