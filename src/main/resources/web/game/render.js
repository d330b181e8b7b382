// The scene: a disc for each place, the trainer at the player's place or on the way, and the wild
// species' model at the place.
import * as THREE from 'three';
import { GLTFLoader } from '/game/vendor/GLTFLoader.js';

export function createScene(canvas, world) {
    const renderer = new THREE.WebGLRenderer({ canvas, antialias: true });
    const scene = new THREE.Scene();
    scene.background = new THREE.Color(0xbfd9ef);
    scene.add(new THREE.HemisphereLight(0xffffff, 0x445544, 2));
    const camera = new THREE.PerspectiveCamera(50, 1, 1, 500);
    camera.position.set(0, 90, 70);
    camera.lookAt(0, 0, 0);

    const places = new Map();
    for (const place of world) {
        const disc = new THREE.Mesh(new THREE.CircleGeometry(4, 32), new THREE.MeshBasicMaterial({ color: 0x3d7a46 }));
        disc.rotation.x = -Math.PI / 2;
        disc.position.set(place.x, 0, place.z);
        scene.add(disc);
        places.set(place.place, place);
    }

    const loader = new GLTFLoader();
    const models = new Map();
    function model(path) {
        if (!models.has(path)) models.set(path, loader.loadAsync(path));
        return models.get(path).then((gltf) => gltf.scene.clone());
    }

    const trainer = new THREE.Group();
    scene.add(trainer);
    model('/game/assets/trainers.glb').then((loaded) => trainer.add(loaded));
    const wild = new THREE.Group();
    scene.add(wild);
    let shownWild = null;
    let latest = null;
    let receivedAt = 0;

    function setWild(dex, place) {
        if (dex === shownWild) return;
        shownWild = dex;
        wild.clear();
        if (dex === null) return;
        wild.position.set(place.x + 2, 0, place.z);
        model('/game/assets/dex/' + String(dex).padStart(3, '0') + '.glb').then((loaded) => {
            if (shownWild === dex) wild.add(loaded);
        });
    }

    function frame() {
        const width = canvas.clientWidth;
        const height = canvas.clientHeight;
        if (canvas.width !== width || canvas.height !== height) {
            renderer.setSize(width, height, false);
            camera.aspect = width / height;
            camera.updateProjectionMatrix();
        }
        if (latest) {
            const from = places.get(latest.place);
            let at = new THREE.Vector3(from.x, 0, from.z);
            if (latest.flying) {
                // A flight lasts 100 ms for each unit of distance, as GameWorld times it.
                const to = places.get(latest.flying.to);
                const target = new THREE.Vector3(to.x, 0, to.z);
                const duration = at.distanceTo(target) * 100;
                const now = latest.now + performance.now() - receivedAt;
                at = at.lerp(target, Math.min(1, Math.max(0, 1 - (latest.flying.arrives - now) / duration)));
            }
            trainer.position.copy(at);
        }
        renderer.render(scene, camera);
        requestAnimationFrame(frame);
    }
    requestAnimationFrame(frame);

    return {
        update(state) {
            latest = state;
            receivedAt = performance.now();
            setWild(state.wild, places.get(state.place));
        }
    };
}
