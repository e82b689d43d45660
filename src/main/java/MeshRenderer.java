/*
 * Draws one mesh at each vertex position in a range, taking each draw's rotation from
 * CameraRig.transform and its translation from the vertex, with a scale that pulses over time.
 */
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class MeshRenderer { 
    private Mesh mesh; 
    private Transform transform;

    private int vertexCount; 
    private float []matrix;
    float []vertices;
    private float phase;

    public MeshRenderer(Mesh mesh, int vertexCount) {
        this.mesh = mesh; 
        this.vertexCount = vertexCount; 
        matrix = new float[16];
		matrix[15] = 1.0f;
        matrix[10] = 2.0f; 
        matrix[5] = 2.0f; 
        matrix[0] = 2.0f;

        vertices = new float[this.vertexCount * 3]; 
        transform = new Transform();
    }

    final void setVertices(float[] vertices) {
        this.vertices = vertices; 
        this.vertexCount = vertices.length / 3;
    }

    /**
     * Covers vertices from startVertex up to but not including endVertex, three floats each. phase
     * grows by Scene.frameTime per call; phase 0.3 gives a scale of 0.59, raised to 1, and phase
     * 1.0 gives 1.68.
     */
    public final void render(int startVertex, int endVertex) {
        int v = startVertex * 3;
        phase += (float) Scene.frameTime;

        // Pulsing scale, never below 1
        float scale = 2.0f * Math.abs((float) Math.sin(phase));
        if (scale < 1.0f) scale = 1.0f;

        for (int i = startVertex; i < endVertex; i++) {
            CameraRig.transform.get(matrix); 
            matrix[3] = vertices[v]; 
            matrix[7] = vertices[v + 1]; 
            matrix[11] = vertices[v + 2]; 
            matrix[15] = 1.0f; 
            v += 3; 

            transform.set(matrix); 
            transform.postScale(scale, scale, scale); 
            transform.get(matrix);
            Scene.graphics3D.render(mesh, transform);
        }
    }
}
