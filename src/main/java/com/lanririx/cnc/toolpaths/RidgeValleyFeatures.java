/*
 * Welds an STL model's transformed triangles into an indexed mesh and finds ridge and valley
 * feature lines on it. Edges shared by exactly two consistently wound faces become sharp segments
 * when their dihedral angle reaches the threshold. Optionally, rounded segments are found inside
 * faces where a fitted principal-curvature derivative changes sign, and a candidate is kept only
 * if surface walks from it show a localized normal turn. All segments are then chained into
 * curves, and short rounded curves are dropped. Everything is computed in the constructor; the
 * fields and offset() serve later readers of the finished mesh.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.ui.StlTransformSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RidgeValleyFeatures {
    /**
     * Dihedral threshold in degrees. It also stops surface walks at creases and keeps smooth
     * normals from blending across them.
     */
    static final double SHARP_ANGLE_DEG = 25.0;
    static final double MIN_CURVATURE = .20;
    static final double ROUNDED_HALF_WIDTH_MM = 1.0;
    static final double MIN_ROUNDED_TURN_DEG = 20.0;
    static final double MIN_ROUNDED_LENGTH_MM = 0.5;
    static final int MAX_FACES = 500_000;
    static final int MAX_FEATURES = 100_000;
    enum Kind { RIDGE, VALLEY, ROUNDED_RIDGE, ROUNDED_VALLEY }
    /**
     * The normal is the unit cross product (b-a)x(c-a), so it follows the vertex winding.
     */
    record Face(int a, int b, int c, RidgeValleyGeometry.V normal) { int[] vertices(){return new int[]{a,b,c};} }
    /**
     * Stores the smaller index first, so both faces sharing an edge map to one key.
     */
    record Edge(int a, int b) { static Edge of(int a,int b){return new Edge(Math.min(a,b),Math.max(a,b));}}
    /**
     * Left and right are face indices. For rounded segments both name the face the segment lies
     * in. reverse() swaps the sides along with the endpoints.
     */
    record Segment(RidgeValleyGeometry.V a, RidgeValleyGeometry.V b, int left, int right, Kind kind) { Segment reverse(){return new Segment(b,a,right,left,kind);}}
    record Curve(List<Segment> segments, Kind kind, boolean closed) {}
    record SurfacePoint(RidgeValleyGeometry.V point, RidgeValleyGeometry.V normal, int face, boolean singular) {}

    final List<RidgeValleyGeometry.V> vertices=new ArrayList<>();
    final List<Face> faces=new ArrayList<>();
    /**
     * Insertion order keeps edge classification, and so segment order, deterministic.
     */
    final Map<Edge,List<Integer>> edges=new LinkedHashMap<>();
    final List<Curve> curves;
    final int boundaryEdges,nonManifoldEdges,inconsistentEdges,degenerateFaces,roundedCandidates;
    final int roundedRejected;
    /**
     * Both lists are indexed by vertex and stay aligned with vertices because the weld adds to all
     * three together.
     */
    private final List<Set<Integer>> neighbors=new ArrayList<>();
    private final List<List<Integer>> incident=new ArrayList<>();
    private RidgeValleyGeometry.V[] vertexNormals;
    private final Map<Integer,RidgeValleyGeometry.V[]> smoothNormals=new HashMap<>();
    private final Map<Key,Integer> weld=new HashMap<>();

    // Position quantized to 1e-6 so coincident vertices weld together.
    private record Key(long x,long y,long z) {
        /**
         * Coordinates that round to the same millionth share a key, so 1e-7 and 4e-7 weld. Values
         * that straddle a rounding boundary do not, even when they are closer than that.
         */
        static Key of(RidgeValleyGeometry.V p){return new Key(Math.round(p.x()*1e6),Math.round(p.y()*1e6),Math.round(p.z()*1e6));}
    }
    RidgeValleyFeatures(StlModel model, StlTransformSettings transform) { this(model,transform,true,true); }
    RidgeValleyFeatures(StlModel model, StlTransformSettings transform,
            boolean includeSharp, boolean includeRounded) {
        if(model.triangleCount()>MAX_FACES) throw new IllegalArgumentException("Ridge & Valley supports at most 500,000 input faces; simplify the STL");
        // The tail offset is applied to mesh vertices only; origin and basis below pass 0.
        double tail=StlAlignmentUtil.computeTailOffsetY(model,transform);
        List<float[]> source=model.getVertices();int degenerate=0;
        double[] origin=StlAlignmentUtil.apply(new double[]{0,0,0},transform,0);
        RidgeValleyGeometry.V[] basis=new RidgeValleyGeometry.V[3];
        // Transforming unit vectors and subtracting the transformed origin gives the linear part
        // of the transform, whose triple product sign reveals a mirror.
        for(int axis=0;axis<3;axis++){double[] e=new double[3];e[axis]=1;double[] q=StlAlignmentUtil.apply(e,transform,0);basis[axis]=new RidgeValleyGeometry.V(q[0]-origin[0],q[1]-origin[1],q[2]-origin[2]);}
        // A mirroring transform flips the winding, so faces are swapped back below.
        boolean reflected=basis[0].cross(basis[1]).dot(basis[2])<0;
        // Vertices are read flat, three per triangle.
        for(int i=0;i<source.size();i+=3){
            RidgeValleyGeometry.check();
            int[] ids=new int[3];
            for(int j=0;j<3;j++){float[] v=source.get(i+j);double[] q=StlAlignmentUtil.apply(new double[]{v[0],v[1],v[2]},transform,tail);
                for(double d:q)if(!Double.isFinite(d))throw new IllegalArgumentException("Finite STL coordinates required");
                RidgeValleyGeometry.V p=new RidgeValleyGeometry.V(q[0],q[1],q[2]);
                // A new key also gets an empty neighbor set and incident list, keeping all
                // per-vertex lists the same length.
                ids[j]=weld.computeIfAbsent(Key.of(p),k->{vertices.add(p);neighbors.add(new LinkedHashSet<>());incident.add(new ArrayList<>());return vertices.size()-1;});
            }
            if(reflected){int t=ids[1];ids[1]=ids[2];ids[2]=t;}
            // The cross product length is twice the area. Near-zero triangles are counted and
            // skipped, but their vertices stay welded.
            RidgeValleyGeometry.V n=vertices.get(ids[1]).sub(vertices.get(ids[0])).cross(vertices.get(ids[2]).sub(vertices.get(ids[0])));if(n.norm()<1e-12){degenerate++;continue;}
            int index=faces.size();faces.add(new Face(ids[0],ids[1],ids[2],n.unit()));
            // Every face is appended to each of its edges' lists, so an edge listing three or more
            // faces is non-manifold.
            for(int j=0;j<3;j++){int a=ids[j],b=ids[(j+1)%3];neighbors.get(a).add(b);neighbors.get(b).add(a);incident.get(a).add(index);edges.computeIfAbsent(Edge.of(a,b),k->new ArrayList<>()).add(index);}
        }
        if(faces.isEmpty()) throw new IllegalArgumentException("The STL has no nondegenerate faces");
        int bd=0,nm=0,inc=0;List<Segment> segments=new ArrayList<>();Set<Integer> sharpVertices=new HashSet<>();
        for(Map.Entry<Edge,List<Integer>> entry:edges.entrySet()){List<Integer> ids=entry.getValue();Edge e=entry.getKey();
            if(ids.size()==1){bd++;continue;}if(ids.size()!=2){nm++;continue;}
            // Consistently oriented neighbors traverse their shared edge in opposite directions;
            // equal directions mark a winding mismatch.
            Face f=faces.get(ids.get(0)),g=faces.get(ids.get(1));if(directed(f,e.a,e.b)==directed(g,e.a,e.b)){inc++;continue;}
            // The dot product is clamped because rounding can push it just past ±1, which would
            // make acos return NaN.
            double angle=Math.toDegrees(Math.acos(Math.max(-1,Math.min(1,f.normal.dot(g.normal)))));if(angle<SHARP_ANGLE_DEG)continue;
            // Orients the segment along f's winding so the sign test below is meaningful.
            RidgeValleyGeometry.V a=vertices.get(e.a),b=vertices.get(e.b);if(!directed(f,e.a,e.b)){RidgeValleyGeometry.V t=a;a=b;b=t;}
            // For a cube's top face (normal +z, edge traversed +x) meeting its front face (normal
            // -y), nf×ng = (1,0,0). The dot product is +1, so a convex edge is a RIDGE.
            double signed=b.sub(a).unit().dot(f.normal.cross(g.normal));
            if(includeSharp) segments.add(new Segment(a,b,ids.get(0),ids.get(1),signed>0?Kind.RIDGE:Kind.VALLEY));
            // Sharp vertices are recorded even when sharp segments are excluded, so rounded
            // detection still skips them.
            sharpVertices.add(e.a);sharpVertices.add(e.b);
        }
        boundaryEdges=bd;nonManifoldEdges=nm;inconsistentEdges=inc;degenerateFaces=degenerate;
        // rounded() appends into segments, so the feature limit below covers both kinds.
        roundedCandidates=includeRounded ? rounded(segments,sharpVertices) : 0;
        if(segments.size()>MAX_FEATURES) throw new IllegalArgumentException("More than 100,000 characteristic segments; simplify the STL");
        List<Curve> retained=new ArrayList<>();int acceptedRounded=0;
        for(Curve curve:chain(segments)){
            boolean rounded=curve.kind==Kind.ROUNDED_RIDGE||curve.kind==Kind.ROUNDED_VALLEY;
            double length=curve.segments.stream().mapToDouble(e->e.b.sub(e.a).norm()).sum();
            if(rounded&&length<MIN_ROUNDED_LENGTH_MM) continue;
            // Counts accepted rounded segments, so roundedRejected includes both localization
            // failures and segments in curves shorter than the minimum.
            retained.add(curve);if(rounded)acceptedRounded+=curve.segments.size();
        }
        curves=List.copyOf(retained);
        roundedRejected=roundedCandidates-acceptedRounded;
    }
    private boolean directed(Face f,int a,int b){int[] v=f.vertices();for(int i=0;i<3;i++)if(v[i]==a&&v[(i+1)%3]==b)return true;return false;}
    // Finds rounded ridges/valleys as zero crossings of the principal curvature derivative.
    private int rounded(List<Segment> result,Set<Integer> sharp){
        // Every vertex gets an area-weighted normal. Non-sharp vertices with enough neighbors get
        // a fitted principal curvature and direction. Faces where the curvature derivative changes
        // sign then yield candidate segments.
        int candidates=0;Set<SegmentKey> seen=new HashSet<>();int count=vertices.size();
        vertexNormals=new RidgeValleyGeometry.V[count];RidgeValleyGeometry.V[] dirs=new RidgeValleyGeometry.V[count];double[] curvature=new double[count];boolean[] valid=new boolean[count];
        for(int i=0;i<count;i++){RidgeValleyGeometry.check();RidgeValleyGeometry.V n=new RidgeValleyGeometry.V(0,0,0);for(int id:incident.get(i)){Face f=faces.get(id);double area=vertices.get(f.b).sub(vertices.get(f.a)).cross(vertices.get(f.c).sub(vertices.get(f.a))).norm();n=n.add(f.normal.mul(area));}vertexNormals[i]=n.unit();}
        // Fewer than 4 neighbors gives too few equations for a stable fit. The helper axis is
        // switched when n is near y so the cross product cannot vanish.
        for(int i=0;i<count;i++){if(sharp.contains(i)||neighbors.get(i).size()<4)continue;RidgeValleyGeometry.V n=vertexNormals[i],e1=n.cross(Math.abs(n.y())<.8?new RidgeValleyGeometry.V(0,1,0):new RidgeValleyGeometry.V(1,0,0)).unit(),e2=n.cross(e1);double[][] m=new double[3][3];double[] rhs=new double[3];
            // Least-squares fits a symmetric matrix [[a,b],[b,c]]. It maps a tangent displacement
            // (x,y) to the normal change: dn·e1 ≈ ax+by and dn·e2 ≈ bx+cy. Each neighbor is
            // weighted by 1/|d|².
            for(int j:neighbors.get(i)){RidgeValleyGeometry.V d=vertices.get(j).sub(vertices.get(i)),dn=vertexNormals[j].sub(n);double l=d.dot(d);if(l<1e-20)continue;double x=d.dot(e1),y=d.dot(e2),w=1/l;accumulate(m,rhs,new double[]{x,y,0},dn.dot(e1),w);accumulate(m,rhs,new double[]{0,x,y},dn.dot(e2),w);}
            // The eigenvalues are mid ± spread. For a=1, b=0, c=0.2: k1=1 and k2=0.2, so k=1. It
            // passes both the 0.20 floor and the anisotropy test 1 ≥ 0.305. With b=0, the
            // direction is e1 because |k-a| < |k-c|.
            double[] abc=solve(m,rhs);if(abc==null)continue;double a=abc[0],b=abc[1],c=abc[2],mid=(a+c)/2,spread=Math.hypot((a-c)/2,b),k1=mid+spread,k2=mid-spread,k=Math.abs(k1)>=Math.abs(k2)?k1:k2,other=k==k1?k2:k1;if(Math.abs(k)<MIN_CURVATURE||Math.abs(k)<1.5*Math.abs(other)+.005)continue;RidgeValleyGeometry.V d=Math.abs(b)>1e-10?e1.mul(b).add(e2.mul(k-a)).unit():(Math.abs(k-a)<Math.abs(k-c)?e1:e2);dirs[i]=d;curvature[i]=k;valid[i]=true;
        }
        double[] derivative=new double[count];
        // The curvature gradient projected on the principal direction; its zero crossings mark
        // curvature extrema.
        for(int i=0;i<count;i++)if(valid[i])derivative[i]=gradient(i,curvature,valid).dot(dirs[i]);
        for(int face=0;face<faces.size();face++){RidgeValleyGeometry.check();Face f=faces.get(face);int[] ids=f.vertices();
            if(!valid[ids[0]]||!valid[ids[1]]||!valid[ids[2]])continue;double sign=Math.signum(curvature[ids[0]]);
            if(sign!=Math.signum(curvature[ids[1]])||sign!=Math.signum(curvature[ids[2]]))continue;RidgeValleyGeometry.V reference=dirs[ids[0]];double[] d=new double[3];
            // Principal directions have no sign, so each derivative is flipped to agree with the
            // first vertex's direction before comparing.
            for(int j=0;j<3;j++)d[j]=derivative[ids[j]]*(dirs[ids[j]].dot(reference)>=0?1:-1);
            double min=Math.min(d[0],Math.min(d[1],d[2])),max=Math.max(d[0],Math.max(d[1],d[2]));if(min>0||max<0||max-min<1e-5)continue;
            // Multiplying by the curvature sign keeps only maxima of |k|: falling derivative for
            // positive curvature, rising for negative.
            RidgeValleyGeometry.V g=faceGradient(ids,d);if(sign*g.dot(reference)>=-1e-5)continue;
            ArrayList<RidgeValleyGeometry.V> crossings=new ArrayList<>();
            // Linear zero crossing per edge: d=0.3 and -0.1 give t=0.3/0.4=0.75. A crossing at a
            // shared vertex is found twice and kept once.
            for(int j=0;j<3;j++){int next=(j+1)%3;double den=d[j]-d[next];if(Math.abs(den)<1e-14)continue;double t=d[j]/den;if(!(t>=0&&t<=1))continue;RidgeValleyGeometry.V p=vertices.get(ids[j]).lerp(vertices.get(ids[next]),t);if(crossings.stream().noneMatch(q->q.sub(p).norm()<1e-7))crossings.add(p);}
            if(crossings.size()!=2||!(crossings.get(0).sub(crossings.get(1)).norm()>1e-6))continue;
            Segment segment=new Segment(crossings.get(0),crossings.get(1),face,face,sign>0?Kind.ROUNDED_RIDGE:Kind.ROUNDED_VALLEY);
            // Candidates are counted after deduplication but before the localization test.
            if(seen.add(SegmentKey.of(segment))){candidates++;if(localizedRounded(segment))result.add(segment);}
        }
        return candidates;
    }
    /**
     * Endpoints are ordered lexicographically so a segment and its reverse produce the same key.
     */
    private record SegmentKey(Key a,Key b,Kind kind){static SegmentKey of(Segment s){Key a=Key.of(s.a),b=Key.of(s.b);int order=Long.compare(a.x,b.x);if(order==0)order=Long.compare(a.y,b.y);if(order==0)order=Long.compare(a.z,b.z);return order<=0?new SegmentKey(a,b,s.kind):new SegmentKey(b,a,s.kind);}}
    // Accepts a candidate only if the normal turn is concentrated near the segment.
    private boolean localizedRounded(Segment segment){
        // Samples at the segment midpoint, at full and half width on each side, using a plain
        // perpendicular walk.
        SurfacePoint left=offset(segment,.5,0,ROUNDED_HALF_WIDTH_MM,1,true),right=offset(segment,.5,1,ROUNDED_HALF_WIDTH_MM,1,true);
        SurfacePoint innerLeft=offset(segment,.5,0,ROUNDED_HALF_WIDTH_MM*.5,1,true),innerRight=offset(segment,.5,1,ROUNDED_HALF_WIDTH_MM*.5,1,true);
        if(left==null||right==null||innerLeft==null||innerRight==null)return false;
        // Inner is the turn between the half-width points; outer is the turn in the two outer
        // bands. Inner 30° with outer 5° passes (30 ≥ 20 and 30 ≥ 9.5).
        double inner=angle(innerLeft.normal,innerRight.normal),outer=angle(left.normal,innerLeft.normal)+angle(innerRight.normal,right.normal);
        return inner>=MIN_ROUNDED_TURN_DEG&&inner>=1.5*outer+2.0;}
    private static double angle(RidgeValleyGeometry.V a,RidgeValleyGeometry.V b){return Math.toDegrees(Math.acos(Math.max(-1,Math.min(1,a.dot(b)))));}
    /**
     * Each same-sign valid neighbor contributes its tangent-plane offset times value difference
     * over squared length. The sum is averaged and doubled; with no such neighbor it stays zero.
     */
    private RidgeValleyGeometry.V gradient(int i,double[] values,boolean[] valid){RidgeValleyGeometry.V n=vertexNormals[i],sum=new RidgeValleyGeometry.V(0,0,0);double weight=0;for(int j:neighbors.get(i)){if(!valid[j]||Math.signum(values[i])!=Math.signum(values[j]))continue;RidgeValleyGeometry.V d=vertices.get(j).sub(vertices.get(i));d=d.sub(n.mul(d.dot(n)));double l=d.dot(d);if(l>1e-20){sum=sum.add(d.mul((values[j]-values[i])/l));weight++;}}return weight>0?sum.mul(2/weight):sum;}
    private RidgeValleyGeometry.V faceGradient(int[] ids,double[] values){RidgeValleyGeometry.V a=vertices.get(ids[1]).sub(vertices.get(ids[0])),b=vertices.get(ids[2]).sub(vertices.get(ids[0]));double aa=a.dot(a),bb=b.dot(b),ab=a.dot(b),det=aa*bb-ab*ab;if(det<1e-20)return new RidgeValleyGeometry.V(0,0,0);double x=values[1]-values[0],y=values[2]-values[0];return a.mul((x*bb-y*ab)/det).add(b.mul((y*aa-x*ab)/det));}
    /**
     * Adds one weighted row of the normal equations for the least-squares fit.
     */
    private static void accumulate(double[][] m,double[] rhs,double[] row,double value,double weight){for(int i=0;i<3;i++){rhs[i]+=weight*row[i]*value;for(int j=0;j<3;j++)m[i][j]+=weight*row[i]*row[j];}}
    // Gauss-Jordan elimination with partial pivoting; returns null for a singular system.
    private static double[] solve(double[][] a,double[] b){for(int i=0;i<3;i++){int pivot=i;for(int j=i+1;j<3;j++)if(Math.abs(a[j][i])>Math.abs(a[pivot][i]))pivot=j;if(Math.abs(a[pivot][i])<1e-12)return null;double[] row=a[i];a[i]=a[pivot];a[pivot]=row;double v=b[i];b[i]=b[pivot];b[pivot]=v;double d=a[i][i];for(int j=i;j<3;j++)a[i][j]/=d;b[i]/=d;for(int k=0;k<3;k++)if(k!=i){double c=a[k][i];for(int j=i;j<3;j++)a[k][j]-=c*a[i][j];b[k]-=c*b[i];}}return b;}
    /**
     * Indexes segment endpoints by welded key, with degree counting same-kind segments at a point.
     * Phase 0 starts only from segments touching a point of degree other than 2, an open end or
     * junction, flipping them to begin there. Phase 1 then takes what remains, which are loops.
     * The walk extends through degree-2 points and reverses the next segment to connect it. It
     * also swaps its sides when that keeps the left face closer to the previous left normal.
     */
    private List<Curve> chain(List<Segment> segments){Map<Key,List<Integer>> links=new HashMap<>();for(int i=0;i<segments.size();i++)for(RidgeValleyGeometry.V p:List.of(segments.get(i).a,segments.get(i).b))links.computeIfAbsent(Key.of(p),k->new ArrayList<>()).add(i);boolean[] used=new boolean[segments.size()];ArrayList<Curve> result=new ArrayList<>();for(int phase=0;phase<2;phase++)for(int i=0;i<segments.size();i++){RidgeValleyGeometry.check();if(used[i])continue;Segment s=segments.get(i);boolean endA=degree(links.get(Key.of(s.a)),segments,s.kind)!=2,endB=degree(links.get(Key.of(s.b)),segments,s.kind)!=2;if(phase==0&&!(endA||endB))continue;if(!endA&&endB)s=s.reverse();ArrayList<Segment> line=new ArrayList<>();RidgeValleyGeometry.V start=s.a;int index=i;while(true){used[index]=true;line.add(s);List<Integer> adjacent=links.get(Key.of(s.b));if(degree(adjacent,segments,s.kind)!=2)break;int next=-1;for(int j:adjacent)if(!used[j]&&segments.get(j).kind==s.kind){next=j;break;}if(next<0)break;Segment candidate=segments.get(next);if(!Key.of(candidate.a).equals(Key.of(s.b)))candidate=candidate.reverse();if(faces.get(candidate.left).normal.dot(faces.get(s.left).normal)<faces.get(candidate.right).normal.dot(faces.get(s.left).normal))candidate=new Segment(candidate.a,candidate.b,candidate.right,candidate.left,candidate.kind);s=candidate;index=next;}
        // A curve is closed when its last endpoint welds to its first.
        result.add(new Curve(List.copyOf(line),s.kind,Key.of(start).equals(Key.of(s.b))));}
        return List.copyOf(result);}
    private int degree(List<Integer> adjacent,List<Segment> segments,Kind kind){return (int)adjacent.stream().filter(i->segments.get(i).kind==kind).count();}
    /**
     * Public-facing walk that applies the tipRadius scaling used for the non-physical case.
     */
    SurfacePoint offset(Segment segment, double t, int side, double distance, double tipRadius) {
        return offset(segment,t,side,distance,tipRadius,false);
    }
    // Walks across the mesh from the segment, perpendicular to it, for the given distance.
    private SurfacePoint offset(Segment segment, double t, int side, double distance, double tipRadius, boolean physical) {
        // Side 0 starts in the left face and side 1 in the right.
        int face=side==0?segment.left:segment.right;RidgeValleyGeometry.V p=segment.a.lerp(segment.b,t),tangent=segment.b.sub(segment.a).unit(),n=faces.get(face).normal;
        RidgeValleyGeometry.V transverse=n.cross(tangent).unit();Face f=faces.get(face);RidgeValleyGeometry.V center=vertices.get(f.a).add(vertices.get(f.b)).add(vertices.get(f.c)).mul(1.0/3.0);
        // For a sharp segment, transverse is turned toward the chosen face's centroid. For a
        // rounded segment, both sides share one face, so side 1 simply walks the other way.
        if(segment.left!=segment.right){if(transverse.dot(center.sub(p))<0)transverse=transverse.mul(-1);}else if(side==1)transverse=transverse.mul(-1);
        double radius=p.radius();boolean singular=!physical&&(radius<1e-5||tipRadius<1e-5);
        // Rebuilds the transverse direction from the tangent's y component and a
        // tipRadius/radius-scaled term along theta. It then divides by the combined norm, so
        // transverse is no longer unit and its length scales the walk below. Degenerate
        // projections mark the point singular instead.
        if(!physical&&!singular){RidgeValleyGeometry.V theta=new RidgeValleyGeometry.V(-p.z()/radius,0,p.x()/radius);double scale=tipRadius/radius;RidgeValleyGeometry.V projectedT=new RidgeValleyGeometry.V(0,tangent.y(),0).add(theta.mul(scale*scale*theta.dot(tangent)));RidgeValleyGeometry.V direction=n.cross(projectedT).unit();double norm=Math.hypot(direction.y(),scale*theta.dot(direction));if(projectedT.norm()<1e-8||norm<1e-6)singular=true;else{if(direction.dot(transverse)<0)direction=direction.mul(-1);transverse=direction.mul(1/norm);}}
        // In physical mode transverse is unit, so the walk covers exactly distance. At most 128
        // face steps are taken, and each step reprojects the direction into the current face
        // plane.
        double remaining=distance*transverse.norm();RidgeValleyGeometry.V direction=transverse.unit();for(int step=0;remaining>1e-9&&step<128;step++){RidgeValleyGeometry.check();f=faces.get(face);n=f.normal;direction=direction.sub(n.mul(direction.dot(n))).unit();if(direction.norm()<.5)return null;double[] bary=barycentric(p,f),future=barycentric(p.add(direction),f);double travel=remaining;int crossing=-1;
            // Finds the first edge along the direction where a barycentric coordinate hits zero.
            // Because direction is unit, q is the distance to that edge.
            for(int j=0;j<3;j++){double d=future[j]-bary[j];if(d<-1e-10){double q=-bary[j]/d;if(q>=-1e-7&&q<travel){travel=Math.max(0,q);crossing=j;}}}
            p=p.add(direction.mul(travel));remaining-=travel;if(crossing<0||remaining<=1e-9)return new SurfacePoint(p,smoothNormal(p,face),face,singular);
            // The crossed edge is the one opposite vertex crossing. The walk fails at boundary or
            // non-manifold edges and at folds sharper than the threshold.
            int[] v=f.vertices();List<Integer> adjacent=edges.get(Edge.of(v[(crossing+1)%3],v[(crossing+2)%3]));if(adjacent==null||adjacent.size()!=2)return null;int next=adjacent.get(0)==face?adjacent.get(1):adjacent.get(0);RidgeValleyGeometry.V nextN=faces.get(next).normal;if(n.dot(nextN)<Math.cos(Math.toRadians(SHARP_ANGLE_DEG)))return null;
            // Rotates the direction about the shared hinge (Rodrigues' formula) so it lies in the
            // next face's plane.
            RidgeValleyGeometry.V axis=n.cross(nextN);double sin=axis.norm(),cos=n.dot(nextN);if(sin>1e-10){axis=axis.mul(1/sin);direction=direction.mul(cos).add(axis.cross(direction).mul(sin)).add(axis.mul(axis.dot(direction)*(1-cos)));}face=next;
        }
        // Running out of steps before covering the distance returns null.
        return remaining<=1e-9?new SurfacePoint(p,smoothNormal(p,face),face,singular):null;}
    private RidgeValleyGeometry.V smoothNormal(RidgeValleyGeometry.V p,int face){
        // Per-face corner normals are cached. Each averages only incident faces within the sharp
        // angle of this face, so creases stay sharp.
        Face f=faces.get(face);RidgeValleyGeometry.V[] normals=smoothNormals.computeIfAbsent(face,index->{
            RidgeValleyGeometry.V[] values=new RidgeValleyGeometry.V[3];int[] ids=f.vertices();
            for(int j=0;j<3;j++){RidgeValleyGeometry.V n=new RidgeValleyGeometry.V(0,0,0);for(int neighbor:incident.get(ids[j])){RidgeValleyGeometry.V candidate=faces.get(neighbor).normal;if(candidate.dot(f.normal)>=Math.cos(Math.toRadians(SHARP_ANGLE_DEG)))n=n.add(candidate);}values[j]=n.unit();}
            return values;});
        double[] b=barycentric(p,f);RidgeValleyGeometry.V n=new RidgeValleyGeometry.V(0,0,0);
        // Blends corner normals by barycentric weight, with negative weights from small overshoots
        // clamped to zero.
        for(int j=0;j<3;j++)n=n.add(normals[j].mul(Math.max(0,b[j])));return n.unit();}
    /**
     * Solves the 2x2 normal equations for p's coordinates in the face plane; the result sums to 1.
     */
    private double[] barycentric(RidgeValleyGeometry.V p,Face f){RidgeValleyGeometry.V a=vertices.get(f.a),u=vertices.get(f.b).sub(a),v=vertices.get(f.c).sub(a),w=p.sub(a);double uu=u.dot(u),vv=v.dot(v),uv=u.dot(v),wu=w.dot(u),wv=w.dot(v),det=uu*vv-uv*uv,b=(wu*vv-wv*uv)/det,c=(wv*uu-wu*uv)/det;return new double[]{1-b-c,b,c};}
}
