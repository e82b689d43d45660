/*
 * Builds a closed track from a ring of control points and answers position queries along it. The
 * constructor runs buildSpline once, which splices vertical loops into steep up-and-down steps and
 * samples a Catmull-Rom curve into segments. It then gives each segment a frame whose axisZ
 * follows the curve and whose axisY is smoothed over neighbours. sampleAt and positionAt
 * interpolate between segments, and findSegment walks them to locate a point; all indexing wraps.
 */
import java.util.Vector;

public final class Track {
	// Unit profile of a vertical loop, inserted where the track rises steeply.
	private static Vec3[]controlPoints = {
		new Vec3(0.0F, 0.0F, 0.0F), 
		new Vec3(0.0F, 0.146447F, 0.353553F), 
		new Vec3(0.0F, 0.5F, 0.5F), 
		new Vec3(0.0F, 0.853553F, 0.353553F), 
		new Vec3(0.0F, 1.0F, 0.0F), 
		new Vec3(0.0F, 0.853553F, -0.353553F), 
		new Vec3(0.0F, 0.5F, -0.5F), 
		new Vec3(0.0F, 0.146447F, -0.353553F), 
		new Vec3(0.0F, 0.0F, 0.0F)
	};
	protected Basis []segments;
	private Vector pending = new Vector();
	private Track(Vec3[] controlPoints, Vector pending, Vector tempA, Vector tempB)
	{
		this.buildSpline(controlPoints);
	}
	public Track(Vec3[] controlPoints)
	{
		this(controlPoints, new Vector(), new Vector(), new Vector());
	}
	private void buildSpline(Vec3[] controlPoints)
	{
		this.pending.removeAllElements();
		for(int i = 1; i < controlPoints.length - 3; i++)
		{
			Vec3 delta;
			// run is the horizontal length of step i to i+1 and rise is its height. A loop goes in
			// when rise exceeds twice run and the next step falls back by nearly as much: for a
			// step of (3,10,0) followed by a drop of 8, 5 > 3 and |10 - 8| = 2 < 5.
			float run = (float)Math.sqrt((delta = controlPoints[i + 1].minus(controlPoints[i])).xComponent * delta.xComponent + delta.zComponent * delta.zComponent);
			float strength;
			float rise = Math.abs(delta.yComponent);
			Vec3 next = controlPoints[i + 2].minus(controlPoints[i + 1]);
			// A steep rise followed by a matching fall is replaced by a loop.
			if((strength = rise) / 2.0F > run && Math.abs(delta.yComponent + next.yComponent) < strength / 2.0F)
			{
				Vec3 forward;
				(forward = controlPoints[i].minus(controlPoints[i - 1])).normalize();
				Vec3 up = new Vec3(0.0F, 1.0F, 0.0F);
				Vec3 cross = Vec3.cross(forward, up);
				Matrix4 matrix = new Matrix4(cross.xComponent, cross.yComponent, cross.zComponent, 0.0F, forward.xComponent, forward.yComponent, forward.zComponent, 0.0F, up.xComponent, up.yComponent, up.zComponent, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
				Vec3 startAnchor = controlPoints[i];
				Vec3 endAnchor = controlPoints[i + 2];
				// The array grows by 7: points from i on shift up 7, so old points i to i+3 land
				// at i+7 to i+10, and the next steps overwrite i to i+9.
				Vec3[] newControlPoints = new Vec3[controlPoints.length + 7];
				for(int k = 0; k < controlPoints.length; k++)
				{
					if(k < i)
						newControlPoints[k] = controlPoints[k];
					else
						newControlPoints[k + 7] = controlPoints[k];
				}
				for(int j = 0; j < Track.controlPoints.length; j++)
				{
					// alpha runs from 0 to 1 over the nine template points (j = 4 gives 0.5), so
					// the loop leaves startAnchor and ends on endAnchor. It bulges by the template
					// turned into the frame of the incoming direction and world up, scaled by
					// strength.
					float alpha = (float)j / (float)(Track.controlPoints.length - 1);
					Vec3 blended = startAnchor.scaled(1.0F - alpha);
					Vec3 blendedEnd = endAnchor.scaled(alpha);
					Vec3 template = Track.controlPoints[j];
					Matrix4 matrixLocal;
					Vec3 templateLocal = template;
					Vec3 rotated = new Vec3(templateLocal.xComponent * (matrixLocal = matrix).m00 + templateLocal.yComponent * matrixLocal.m10 + templateLocal.zComponent * matrixLocal.m20 + matrixLocal.m30, templateLocal.xComponent * matrixLocal.m01 + templateLocal.yComponent * matrixLocal.m11 + templateLocal.zComponent * matrixLocal.m21 + matrixLocal.m31, templateLocal.xComponent * matrixLocal.m02 + templateLocal.yComponent * matrixLocal.m12 + templateLocal.zComponent * matrixLocal.m22 + matrixLocal.m32);
					newControlPoints[i + j] = blended.plus(blendedEnd.plus(rotated.scaled(strength)));
				}
				Vec3 extra;
				// If the loop's end and the next old point are over 2*strength apart, slot i+9
				// goes strength along the line between them; otherwise it goes midway.
				if((extra = newControlPoints[i + 10].minus(newControlPoints[i + 8])).length() > strength * 2.0F)
				{
					extra.normalize();
					Vec3 scaledExtra = extra.scaled(strength);
					newControlPoints[i + 9] = newControlPoints[i + 8].plus(scaledExtra);
				}
				else
				{
					Vec3 pair = newControlPoints[i + 8].plus(newControlPoints[i + 10]);
					Vec3 newControlPoint = pair;
					float strengthLocal = 2.0F;
					newControlPoints[i + 9] = new Vec3(newControlPoint.xComponent / strengthLocal, newControlPoint.yComponent / strengthLocal, newControlPoint.zComponent / strengthLocal);
				}
				controlPoints = newControlPoints;
				i += 10;
			}
		}
		for(int i = 0; i < controlPoints.length; i++)
		{
			Vec3 previous = controlPoints[i - 1 < 0 ? controlPoints.length - 1 : i - 1];
			Vec3 current = controlPoints[i];
			Vec3 next = controlPoints[(i + 1) % controlPoints.length];
			Vec3 after = controlPoints[(i + 2) % controlPoints.length];
			int stepCount;
			// One sample per 10 units of span length, at least one: a 250-unit span gives 25
			// samples, at t = 0, 0.04, 0.08 and on.
			if((stepCount = (int)(10.0F * ((float)Math.sqrt((next.xComponent - current.xComponent) * (next.xComponent - current.xComponent) + (next.yComponent - current.yComponent) * (next.yComponent - current.yComponent) + (next.zComponent - current.zComponent) * (next.zComponent - current.zComponent)) / 100.0F))) <= 0)
				stepCount = 1;
			for(int k = 0; k < stepCount; k++)
			{
				Basis segment = new Basis(Vec3.catmullRom(previous, current, next, after, (float)k / stepCount));
				if(this.segments == null)
					this.segments = new Basis[1];
				else
				{
					Basis newSegments[] = new Basis[this.segments.length + 1];
					System.arraycopy(this.segments, 0, newSegments, 0, this.segments.length);
					this.segments = newSegments;
				}
				this.segments[this.segments.length - 1] = segment;
			}
		}
		Vec3[] tangents = null;
		Vec3 normal;
		Vec3 lastN = (normal = new Vec3(0.0F, 1.0F, 0.0F)).copy();
		for(int i = 0; i < this.segments.length; i++)
		{
			Vec3 tangent;
			(tangent = this.segments[(i + 1) % this.segments.length].origin.minus(this.segments[i - 1 < 0 ? this.segments.length - 1 : i - 1].origin)).normalize();
			Vec3 midpoint;
			(midpoint = this.segments[(i + 1) % this.segments.length].origin.plus(this.segments[i - 1 < 0 ? this.segments.length - 1 : i - 1].origin)).scaleInPlace(0.5F);
			Vec3 nextN;
			if((nextN = midpoint.minus(this.segments[i].origin)).length() < 0.0001F)
				nextN = lastN.copy();
			nextN.normalize();
			if(tangents == null)
				tangents = new Vec3[1];
			else
			{
				Vec3[] newTangents = new Vec3[tangents.length + 1];
				System.arraycopy(tangents, 0, newTangents, 0, tangents.length);
				tangents = newTangents;
			}
			tangents[tangents.length - 1] = nextN;
			this.segments[i].axisZ = tangent;
			lastN = nextN.copy();
		}
		// The first entry becomes the normalized sum of the last and second, so at least two
		// segments are needed.
		tangents[0] = tangents[tangents.length - 1].plus(tangents[1]);
		tangents[0].normalize();
		Vec3 smoothedN = Vec3.lerp(normal, tangents[0], 0.22500001F);
		Vec3 lastSmoothedN = smoothedN.copy();
		for(int i = 0; i < this.segments.length; i++)
		{
			int windowSize;
			Vec3 forwardDir = this.segments[i].axisZ;
			Vec3 adjustedN = new Vec3();
			// The eleven entries from i-5 to i+5 are summed and eased 25% from the running normal.
			// The running normal is then pulled 60% toward world down on steep climbs or on
			// downward-facing stretches that are not steep descents, and toward world up
			// otherwise.
			for(windowSize = -5; windowSize <= 5; windowSize++)
				adjustedN.addInPlace(tangents[(i + this.segments.length + windowSize) % this.segments.length]);
			adjustedN.normalize();
			boolean flattenLeft = adjustedN.yComponent < -0.25f && lastSmoothedN.yComponent < -0.05f;
			boolean topLoop = forwardDir.yComponent > 0.75f;
			boolean bottomLoop = forwardDir.yComponent < -0.75f;
			Vec3 blend;
			(blend = Vec3.lerp(smoothedN, adjustedN, 0.25f)).normalize();
			lastSmoothedN = blend;
			if(topLoop)
				smoothedN = Vec3.lerp(blend, normal.negated(), 0.6f);
			else if(!bottomLoop && flattenLeft)
				smoothedN = Vec3.lerp(blend, normal.negated(), 0.6f);
			else
				smoothedN = Vec3.lerp(blend, normal, 0.6f);
			Vec3 crossX;
			(crossX = Vec3.cross(forwardDir, blend)).normalize();
			this.segments[i].axisX = crossX;
			Vec3 crossY;
			(crossY = Vec3.cross(this.segments[i].axisX, this.segments[i].axisZ)).normalize();
			this.segments[i].axisY = crossY;
		}
		for(int i = 0; i < this.segments.length; i++)
			tangents[i] = this.segments[i].axisY;

		// A last pass averages axisY over the 21 segments from i-10 to i+10 and recomputes axisX
		// from it without renormalizing.
		for(int i = 0; i < this.segments.length; i++)
		{
			Vec3 vec;
			int offset;
			for(vec = new Vec3(), offset = -10; offset <= 10; offset++)
				vec.addInPlace(tangents[(i + this.segments.length + offset) % this.segments.length]);

			vec.normalize();
			this.segments[i].axisY = vec;
			Vec3 zAxis = this.segments[i].axisZ;
			Vec3 xAxis = Vec3.cross(zAxis, vec);
			this.segments[i].axisX = xAxis;
		}
	}

	public final Basis sampleAt(int segmentIndex, float t)
	{
		// t is clamped to 0..1 and segmentIndex wraps. origin and axisY are Catmull-Rom
		// interpolated through the segment before, this one and the two after, then axisY is
		// renormalized.
		if(t < 0.0F)
			t = 0.0F;
		if(t > 1.0F)
			t = 1.0F;
		float cleanT = t;
		int segmentId = segmentIndex % this.segments.length;
		Basis previous = this.segments[segmentId - 1 < 0 ? this.segments.length - 1 : segmentId - 1];
		Basis current = this.segments[segmentId];
		Basis next = this.segments[(segmentId + 1) % this.segments.length];
		Basis after = this.segments[(segmentId + 2) % this.segments.length];
		Basis result = new Basis(Vec3.catmullRom(previous.origin, current.origin, next.origin, after.origin, cleanT));
		result.axisY = Vec3.catmullRom(previous.axisY, current.axisY, next.axisY, after.axisY, cleanT);
		result.axisY.normalize();
		return result;
	}
	public final Vec3 positionAt(int segmentIndex, float t, final Actor ignored)
	{
		if(t < 0.0F)
			t = 0.0F;
		if(t > 1.0F)
			t = 1.0F;
		float cleanT = t;
		int segmentId = segmentIndex % this.segments.length;
		Basis previous = this.segments[segmentId - 1 < 0 ? this.segments.length - 1 : segmentId - 1];
		Basis current = this.segments[segmentId];
		Basis next = this.segments[(segmentId + 1) % this.segments.length];
		Basis after = this.segments[(segmentId + 2) % this.segments.length];
		Vec3 pos = Vec3.catmullRom(previous.origin, current.origin, next.origin, after.origin, cleanT);
		Vec3 normal = Vec3.catmullRom(previous.axisY, current.axisY, next.axisY, after.axisY, cleanT);
		return pos;
	}

	public final int findSegment(Vec3 point, int startingIndex)
	{
		int segmentIndex = startingIndex;
		boolean found = false;
		int attempts = 100;
		float distA;
		float distB;
		do
		{
			// A negative projection against this segment's start plane moves one segment back, and
			// against the next segment's plane one forward; two non-negative values mean the point
			// lies between them.
			Basis segment = this.segments[segmentIndex];
			Basis nextSegment = this.segments[(segmentIndex + 1) % this.segments.length];
			distA = Basis.project(point, segment.origin, segment.axisZ.negated());
			distB = Basis.project(point, nextSegment.origin, nextSegment.axisZ);
			if(distA < 0.0F)
			{
				segmentIndex--;
			}
			else if(distB < 0.0F)
				segmentIndex++;
			else
				found = true;
			if(segmentIndex < 0)
				segmentIndex = this.segments.length - 1;
			if(segmentIndex >= this.segments.length)
				segmentIndex = 0;
			// The counter falls below zero on the 102nd pass, which then returns -1.
			if(attempts-- < 0)
				return -1;
		}
		while(!found);
		float total;
		// segmentT is the fraction between the two planes, so 3 and 1 give 0.75; a zero sum gives
		// 0.
		if((total = distA + distB) == 0.0F)
		{
			Actor.segmentT = 0.0F;
		}
		else
			Actor.segmentT = distA / total;

		return segmentIndex;
	}

	public final void clear()
	{
		this.segments = null;
	}
}
